package edu.nornedor.cit.idm.servers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for Workday SOAP clients. It holds the connection settings, caches one Service, and
 * builds Ports with timeouts and optional authentication.
 */
public class WdSoapWebService {
	// constant
    protected final static String CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";
    protected final static String REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout";
	
	// configuration
    protected String domain = "";		// configurable
    protected String endpoint = "";		// configurable
    /**
     * This runs while endpoint is still empty, so it holds just "?wsdl" until setEndpoint
     * recomputes it.
     */
    protected String wsdl = endpoint + "?wsdl"; // derived from endpoint
    protected String namespace = "";	// configurable, varies between web service classes
    protected String serviceName = "";	// configurable, varies between web service classes
    protected String username = null;	// configurable
    protected String password = null;	// configurable
    
    // state/scratch variable
    protected Service service = null;
    
    /**
     * Subclasses raise this in their constructors.
     */
    protected int timeoutInMillis = 1000 * 20;  // default 20sec
    
  	// logger
    protected final Log l = LogFactory.getLog(getClass());
    
    /**
     * Get the Service we need to create Port(s) for talking to a Workday web service.
     * 
     * @return a Service instance that can create Ports to Workday web services
     */
    protected Service getService() 
    		throws WebServiceException
    {
    	// The Service is built lazily and then reused. Setters for domain, endpoint, namespace and
    	// service name clear it, so the next call rebuilds from the WSDL at domain + wsdl.
    	if (service == null) {
    		try {
    			QName serviceQN = new QName( namespace, serviceName );
    			service = Service.create( new URL( domain + wsdl ),  serviceQN  );
    		}
    		catch (Exception e) {
    			// The cause goes into the message text only, not as the exception's cause.
    			throw new WebServiceException("Error while trying to Service.create()"
    					+ " - suspect missing/malformed 'serviceName'["+serviceName+"] "
    					+ "or 'namespace'["+namespace+"]"
    					+ " , or maybe workday connection issue -- exception received was: "+e);
    		}
    	}
    	
    	return service;
    }
    
    // force the next getService to create a new Service 
    protected void invalidateService() {
    	service = null;
    }

    /**
     * Generates a Port of a particular type from the soap service.
     * Injects username and password into a security handler on the binding's
     * handler chain so that the WS requests are authenticated.
     *  
     * Also sets request and connect timeouts on the port.
     * 
     * @param cls class type
     * @return port of the specified type
     * @throws WebServiceException
     */
    protected <T> T getPort(Class<T> cls) 
    		throws WebServiceException 
    {
    	// create a Port
    	T r = getService().getPort(cls);
    	
        // Set a timeout onto the port
    	BindingProvider bp = (BindingProvider) r;
    	// The same value is used for both the connect timeout and the request timeout.
    	bp.getRequestContext().put( REQUEST_TIMEOUT, timeoutInMillis );
    	bp.getRequestContext().put( CONNECT_TIMEOUT, timeoutInMillis );
    	
    	
    	// Add authentication handler to the binding.
        Binding binding = bp.getBinding();
        // The handler is added only when both credentials are set; otherwise requests carry no
        // authentication. Each call adds a new handler to this Port's chain.
        if (username != null && password != null)
        {
	        List<Handler> handlerList = binding.getHandlerChain();
	        if (handlerList == null)
	        	handlerList = new ArrayList<Handler>();
	        WdSoapSecurityHandler sec = new WdSoapSecurityHandler();
	        sec.setUsername(username);
	        sec.setPassword(password);
	        handlerList.add(sec);
	        // JAX-WS applies a changed handler list only once it is passed back through
	        // setHandlerChain.
	        binding.setHandlerChain(handlerList);
        }
        
        // FIXME configure web service port with endpoint
        
    	return r;
    }
    
    public String getUsername(){ return username; }
    public void setUsername(String uname){ username = uname; }
    
    public String getPassword(){ return password; }
    public void setPassword(String nuevoPwd){ password = nuevoPwd; }
    
    public String getDomain(){ return domain; }
    
    /**
     * Requires a non-null, non-empty value. Appends '/' when missing so that domain + wsdl joins
     * cleanly, for example "host" + "svc?wsdl" gives "host/svc?wsdl".
     */
    public void setDomain(String nuevoUrl){
    	// while here ensure domain has trailing forward-slash
    	domain = nuevoUrl;
    	if (domain.charAt( nuevoUrl.length() -1) != '/' ){
    		domain += '/';
    	}
    	
    	invalidateService();
    }
 	
    public String getEndpoint(){ return endpoint; }
    
    /**
     * Requires a non-empty value. Strips one leading '/' so the join with domain does not double
     * the slash, then recomputes wsdl.
     */
    public void setEndpoint(String nuevoUrl){
    	
    	// while here ensure endpoint does not have leading forward-slash
    	endpoint = nuevoUrl;
    	if (endpoint.charAt( 0 ) == '/') {
    		endpoint = endpoint.substring(1);
    	}
    	
    	// generate the wsdl value that follows directly from the endpoint value
    	wsdl = endpoint + "?wsdl";
    	
    	invalidateService();
    }
    
    public String getNamespace(){ return namespace; }
    
    public void setNamespace(String nuevo){
    	namespace = nuevo;
    	invalidateService();
    }
    
    public String getServiceName(){ return serviceName; }
    
    public void setServiceName(String nuevo){
    	serviceName = nuevo;
    	invalidateService();
    }
 	
    public int getTimeoutInMillis(){ return timeoutInMillis; }
    
    /**
     * This does not invalidate the Service, because the timeout is applied per Port; only Ports
     * created afterwards use the new value.
     */
    public void setTimeoutInMillis(int nuevo){ timeoutInMillis = nuevo; }
 	
	/**
	 * Checks all six settings and logs every missing one rather than stopping at the first; the
	 * timeout is not checked.
	 */
	public boolean isValid() {
		boolean allParamsAreSet = true;
		if (stringIsEmpty(domain)) {
			l.warn("isValid(): domain is not set");
			allParamsAreSet = false;
		}
		if (stringIsEmpty(endpoint)) {
			l.warn("isValid(): endpoint is not set");
			allParamsAreSet = false;
		}
		if (stringIsEmpty(namespace)) {
			l.warn("isValid(): namespace is not set");
			allParamsAreSet = false;
		}
		if (stringIsEmpty(serviceName)) {
			l.warn("isValid(): serviceName is not set");
			allParamsAreSet = false;
		}
		if (stringIsEmpty(username)) {
			l.warn("isValid(): username is not set");
			allParamsAreSet = false;
		}
		if (stringIsEmpty(password)) {
			l.warn("isValid(): password is not set");
			allParamsAreSet = false;
		}
		return allParamsAreSet;
	}
	
	/**
	 * The password is not included.
	 */
	@Override
	public String toString() {
		String s = "";
		s += "domain: " + domain + " :: ";
		s += "endpoint: " + endpoint + " :: ";
		s += "wsdl: " + wsdl + " :: ";
		s += "namespace: " + namespace + " :: ";
		s += "serviceName: " + serviceName + " :: ";
		s += "username: " + username + " :: ";
		return s;
	}
	
	protected boolean stringIsEmpty(String s) {
		if ( (s == null) || (s.isEmpty()) ) {
			return true;
		} 
		else {
			return false;
		}
	}
}
