/*
 * Builds PersonInfoFieldRow objects in two ways, from an Attribute and from a declared data type
 * plus a value string, for both a plain string and a boolean. Each test asserts the resulting data
 * type, the value as a string and as an attribute, and how the path splits into parent and key.
 */
package unit.test;

import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.BooleanAttribute;
import edu.nornedor.cit.idm.data.PersonInfoFieldRow;

import java.text.ParseException;

import org.junit.Assert;
import org.junit.Test;

/**
 * This is some basic testing of the row creators.  Let's just try a variety
 * of construction methods and verify that they work correctly.
 *
 */ 
public class PersonInfoFieldRowTest extends TestCase {

	@Test
	public void constructFromAttribute() {
		// Built from a plain Attribute, the row is expected to report STRING.
		Attribute foo = new Attribute("myValue");
		PersonInfoFieldRow row = new PersonInfoFieldRow("path/to/attribute", foo);
		Assert.assertEquals(PersonInfoFieldRow.DataType.STRING, row.getDataType());
		Assert.assertEquals("myValue", row.getValueAsString());
		Assert.assertEquals("myValue", row.getValueAsAttribute().get());
		Assert.assertEquals("path/to/attribute", row.getPath());
		// These assertions fix the split at the last slash: "path/to/attribute" gives the parent
		// "path/to" and the key "attribute".
		Assert.assertEquals("path/to", row.getPathToParent());
		Assert.assertEquals("attribute", row.getKey());
	}

	@Test
	public void constructFromBooleanAttribute() {
		// Declared as Attribute but created as a BooleanAttribute; the row is expected to report
		// BOOLEAN, so the type comes from the object passed in.
		Attribute foo = new BooleanAttribute(true);
		PersonInfoFieldRow row = new PersonInfoFieldRow("path/to/attribute", foo);
		Assert.assertEquals(PersonInfoFieldRow.DataType.BOOLEAN, row.getDataType());
		Assert.assertEquals("true", row.getValueAsString());
		// The cast requires the returned attribute to be a BooleanAttribute, not just one holding
		// the text "true".
		Assert.assertEquals(true, ((BooleanAttribute) row.getValueAsAttribute()).getBoolean());
		Assert.assertEquals("path/to/attribute", row.getPath());
		Assert.assertEquals("path/to", row.getPathToParent());
		Assert.assertEquals("attribute", row.getKey());
	}

	@Test
	public void constructFromStrings() throws ParseException {
		// This constructor declares ParseException; the DataType argument says how the value
		// string is read, here as plain text.
		PersonInfoFieldRow row = new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, "path/to/attribute", "myValue");
		Assert.assertEquals(PersonInfoFieldRow.DataType.STRING, row.getDataType());
		Assert.assertEquals("myValue", row.getValueAsString());
		Assert.assertEquals("myValue", row.getValueAsAttribute().get());
		Assert.assertEquals("path/to/attribute", row.getPath());
		Assert.assertEquals("path/to", row.getPathToParent());
		Assert.assertEquals("attribute", row.getKey());
	}

	@Test
	public void constructFromBooleanStrings() throws ParseException {
		// The text "true" is read as a boolean and must come back as the string "true" and as a
		// BooleanAttribute.
		PersonInfoFieldRow row = new PersonInfoFieldRow(PersonInfoFieldRow.DataType.BOOLEAN, "path/to/attribute", "true");
		Assert.assertEquals(PersonInfoFieldRow.DataType.BOOLEAN, row.getDataType());
		Assert.assertEquals("true", row.getValueAsString());
		Assert.assertEquals(true, ((BooleanAttribute) row.getValueAsAttribute()).getBoolean());
		Assert.assertEquals("path/to/attribute", row.getPath());
		Assert.assertEquals("path/to", row.getPathToParent());
		Assert.assertEquals("attribute", row.getKey());
	}
}
