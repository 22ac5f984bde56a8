package edu.nornedor.cit.idm.servers;

/**
 * No-op implementation: settings are ignored, isValid is always true and ping reports 0 ms, so
 * tests need no connection.
 */
public class WdWebServiceMock implements WdWebServiceInterface {
	
	@Override
	public void setUsername(String username) {
		// does nothing, this is a mock
		return;
	}
	
	@Override
	public boolean isValid() {
		//does nothing, this is a MOCK
		return true;
	}
	
	@Override
	public int ping() throws WebServiceException {
		//does nothing, this is a MOCK
		return 0;
	}
	
	@Override
	public void setDomain(String domain) {
		//does nothing, this is a MOCK
		return;
	}
	
	@Override
	public void setPassword(String password) {
		//does nothing, this is a MOCK
		return;
	}
	@Override
	public void setEndpoint(String workerDataEndpoint) {
		//does nothing, this is a MOCK
		return;
	}
	@Override
	public String getEndpoint() {
		//does nothing, this is a MOCK
		return "mock endpoint";
	}

}
