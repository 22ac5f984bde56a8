package edu.nornedor.cit.idm.util;

/**
 * One attribute change for LdapDB.updateDirectoryAttrs: the attribute name, its value and the
 * modification to make (DirContext.ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE).
 */
public class DirectoryAttributeForUpdate
{
	private String name;
	private String value;
	private int operation;

	public DirectoryAttributeForUpdate(String name, String value, int operation)
	{
		this.name = name;
		this.value = value;
		this.operation = operation;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public int getOperation()
	{
		return operation;
	}
}
