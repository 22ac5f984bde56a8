/*
 * Common contract for configuring and checking a web service gateway; WdWebServiceMock answers
 * each call with a no-op or a fixed value.
 */
package edu.nornedor.cit.idm.servers;

public interface WdWebServiceInterface {

	public void setUsername(String username);
	public boolean isValid();
	public int ping() throws WebServiceException;
	public void setDomain(String domain);
	public void setPassword(String password);
	public void setEndpoint(String endpoint);
	public String getEndpoint();
	
}
