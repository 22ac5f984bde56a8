/*
 * Contract for cname server clients, adding add, delete, query, exist, ping and connection
 * settings on top of Provisionable. Cname talks to a real server over telnet and CnameMock returns
 * canned results.
 */
package edu.nornedor.cit.idm.servers;

import edu.nornedor.cit.idm.dataofrecord.Provisionable;

public interface CnameInterface extends Provisionable {
    public void delete(String sCname) throws Exception;

	public void add(String sCname, String sExitingFqdn) throws Exception;

	public boolean exist(String sCname) throws Exception;

	public void setHost(String host);

	public void setPort(int port);

	public int ping() throws Exception;

	public String query(String sCname) throws Exception;
}
