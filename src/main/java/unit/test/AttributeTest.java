package unit.test;

import edu.nornedor.cit.idm.data.Address;
import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.BooleanAttribute;
import edu.nornedor.cit.idm.data.DateAttribute;
import edu.nornedor.cit.idm.data.Name;
import edu.nornedor.cit.idm.data.PersonInfo;
import edu.nornedor.cit.idm.data.PersonInfoFieldRow;
import edu.nornedor.cit.idm.servers.NotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Tests for the Attribute tree; most of them build the same fixture with getFoo(), which has seven
 * top-level children and one grandchild under child3.
 */
public class AttributeTest extends TestCase {

	@Test
	public void attributeTest() {
		Attribute foo = getFoo();
		l.info("\n" + foo.allToString());
		
		Assert.assertEquals("I am foo", foo.get());
		Assert.assertEquals("another child of foo", foo.get("child2"));
		Assert.assertEquals("child of foo", foo.get("child1"));
		
		Assert.assertEquals("foo, jr", foo.get("child3"));
		// The grandchild is reached only through child3. The top-level lookups above do not see
		// it, and it does not add to the top-level count below.
		Assert.assertEquals("grandchild of foo by way of child3", foo.getChild("child3").get("grandchild3.1"));

		Assert.assertEquals(foo.getBoolean("child4"), true);
		Assert.assertEquals(foo.getBoolean("child5"), false);
		
		// The count is 7 because child1 through child5, child6nulldate and child7 are direct
		// children. The grandchild is not a direct child, and putting child4 twice still leaves
		// one child4. The count == 2 check relies on iteration following insertion order.
		int count = 0;
		for (Attribute thisChild: foo) {
			count++;
			if (count == 2) Assert.assertEquals(thisChild.get(), "another child of foo");
		}
		Assert.assertEquals(count, 7);
	}

	@Test
	public void xmlTest() {
		Attribute foo = getFoo();
		// Marking child2 sensitive means the XML round trip below must carry the flag through.
		// Otherwise the clone's XML would not equal the original's.
		foo.getChild("child2").setSensitive(true); // mark some node in the tree as sensitive
		
		try {
			Document asXml = foo.toXml();
			
			l.info(asXml.getFirstChild().getNodeName());
			String xmlAsString = Attribute.xmlDocumentToString(asXml);
			l.info("string:\n" + foo.allToString());
			l.info("xml:\n" + xmlAsString);
			
			Attribute fooCloneMaybe = new Attribute();
			fooCloneMaybe.loadFromXml(asXml);
			
			l.info("clone string:\n" + fooCloneMaybe.allToString());
			String cloneXmlAsString = Attribute.xmlDocumentToString(fooCloneMaybe.toXml());
			l.info("clone xml:\n" + cloneXmlAsString);
			
			// these 2 will pass only if children are guaranteed to export xml in the same order
			Assert.assertTrue(cloneXmlAsString.equals(xmlAsString));
			Assert.assertEquals(fooCloneMaybe.allToString(), foo.allToString());
			
			// logDiff returns the number of differences found. Both directions are checked, so a
			// child present on only one side must be counted whichever side calls it.
			Assert.assertEquals(0, fooCloneMaybe.logDiff(foo));
			Assert.assertEquals(0, foo.logDiff(fooCloneMaybe));
			
			// add some data to fooCloneMaybe; check that logDiff() now returns errors
			fooCloneMaybe.put("another attribute", "that isn't in the other guy");
			Assert.assertEquals(1, foo.logDiff(fooCloneMaybe));
			
		} catch (InvocationTargetException e) {
			l.error("" + e, e);
			Exception rootCause = (Exception) e.getCause();
			l.error(" -- which was caused by: " + rootCause, rootCause);
			Assert.fail();
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void makeACopy() {
		try {
			Attribute foo = getFoo();
			Attribute fooCopy = foo.makeACopy();
			
			Assert.assertEquals(foo.get(), fooCopy.get());
			Assert.assertEquals(foo.allToString(), fooCopy.allToString());
			Assert.assertEquals(0, fooCopy.logDiff(foo)); // these are equivalent
			Assert.assertEquals(0, foo.logDiff(fooCopy));
			
			Assert.assertEquals(foo.getBoolean("child4"), fooCopy.getBoolean("child4"));
			Assert.assertEquals(foo.getNumChildren(), fooCopy.getNumChildren());
			
			fooCopy.put("this shouldn't exist in foo!", "bars");
			Assert.assertEquals(foo.getNumChildren() + 1, fooCopy.getNumChildren());
			Assert.assertEquals(1, fooCopy.logDiff(foo)); // could check for exact log message, but whatever this is good enough
			Assert.assertEquals(1, foo.logDiff(fooCopy));
			
			// This checks for a deep copy. If makeACopy shared child nodes, the write would also
			// flip foo's child4, and the assertion below would fail.
			fooCopy.putBoolean("child4", false); // changing a sub-attribute shouldn't change the value in foo
			Assert.assertEquals(foo.getBoolean("child4"), ! fooCopy.getBoolean("child4"));
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void makeACopyWithInteger() {
		try {
			Attribute foo = getFoo();
			
			// throw some non-String type into the mix
			foo.put("example Integer", new Integer(5));
			
			Attribute fooCopy = foo.makeACopy();
			
			// allToString and logDiff must treat the Integer and the String "5" in the copy as
			// equal. Otherwise the copy would not compare equal to its source.
			Assert.assertEquals(foo.get(), fooCopy.get());
			Assert.assertEquals(foo.allToString(), fooCopy.allToString());
			Assert.assertEquals(0, fooCopy.logDiff(foo)); // these are equivalent
			Assert.assertEquals(0, foo.logDiff(fooCopy));
			
			// the Integer value should come back as a String
			Assert.assertEquals("5", fooCopy.get("example Integer"));
		
			
			Assert.assertEquals(foo.getBoolean("child4"), fooCopy.getBoolean("child4"));
			Assert.assertEquals(foo.getNumChildren(), fooCopy.getNumChildren());
			
			fooCopy.put("this shouldn't exist in foo!", "bars");
			Assert.assertEquals(foo.getNumChildren() + 1, fooCopy.getNumChildren());
			Assert.assertEquals(1, fooCopy.logDiff(foo)); // could check for exact log message, but whatever this is good enough
			Assert.assertEquals(1, foo.logDiff(fooCopy));
			
			fooCopy.putBoolean("child4", false); // changing a sub-attribute shouldn't change the value in foo
			Assert.assertEquals(foo.getBoolean("child4"), ! fooCopy.getBoolean("child4"));
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void makeACopyOfChildClass() {
		// test simulating a functional, reasonably real-world situation.
		// make a test with a class that derives from Attribute (e.g., Address)
		// confirm that makeACopy() on an instance of Address gets us another Address ...
		// but if we call makeACopy() on an Attribute reference that happens to refer to an Address instance,
		// we get another Address and not merely an Attribute instance.
		
		try {
			Address foo = new Address();
			foo.put("City", "ithaca");
			foo.put("State", "ny");
			foo.addAddrLine("address line 1");
			foo.addAddrLine("address line 2");
			foo.setPrimary(true);
			
			// makeACopy is called twice, so fooCopy and fooCopyAddr are separate copies. The City
			// change on fooCopy below must not appear in fooCopyAddr.
			Attribute fooCopy = foo.makeACopy();
			Address fooCopyAddr = (Address) foo.makeACopy();
			
			// are the makeACopy'd instances still instances of class Address?
			Assert.assertEquals(foo.getClass(), fooCopy.getClass());
			Assert.assertEquals(foo.getClass(), fooCopyAddr.getClass());
			
			// does everything match?
			Assert.assertEquals(foo.get(), fooCopy.get());
			Assert.assertEquals(foo.get(), fooCopyAddr.get());
			Assert.assertEquals(foo.allToString(), fooCopy.allToString());
			Assert.assertEquals(foo.allToString(), fooCopyAddr.allToString());
			Assert.assertEquals(foo.getBoolean("Primary"), fooCopy.getBoolean("Primary"));
			Assert.assertEquals(foo.isPrimary(), ((Address) fooCopy).isPrimary());
			Assert.assertEquals(foo.getBoolean("Primary"), fooCopyAddr.getBoolean("Primary"));
			Assert.assertEquals(foo.isPrimary(), fooCopyAddr.isPrimary());
			Assert.assertEquals(foo.getNumChildren(), fooCopy.getNumChildren());
			Assert.assertEquals(foo.getNumChildren(), fooCopyAddr.getNumChildren());
			
			// make some changes. Verify the changes get applied and don't impact the origin foo instance.
			fooCopy.put("this shouldn't exist in foo!", "bars");
			Assert.assertEquals(foo.getNumChildren()      + 1, fooCopy    .getNumChildren());
			
			fooCopy.put("City", "dryden");
			Assert.assertTrue(! foo.get("City").equals(fooCopy.get("City")));
			Assert.assertTrue(  foo.get("City").equals(fooCopyAddr.get("City")));
			
			fooCopyAddr.put("City", "dryden");
			Assert.assertTrue(! foo.get("City").equals(fooCopyAddr.get("City")));
			
			fooCopyAddr.addAddrLine("line 3!");
			// Adding one address line should make the "Address lines" child exactly one longer,
			// not replace an existing line.
			Assert.assertTrue(foo.logDiff(fooCopyAddr) > 0); // keep it simple
			Assert.assertEquals(foo.getChild("Address lines").getNumChildren() + 1,
								fooCopyAddr.getChild("Address lines").getNumChildren()     );
			
			fooCopyAddr.setPrimary(false);
			Assert.assertEquals(foo.isPrimary(), ! fooCopyAddr.isPrimary());
			
		} catch (Exception e) {
			unexpectedException(e);
		}
	}
	
	@Test
	public void logDiff_dateEquality() {
		Attribute thingOne = new Attribute();
		Attribute thingTwo = new Attribute();
		
		// both Attribute instances are null, have no children
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		String dateKey    = "date-test";
		
		// will put the same java.util.Date in as a java.sql.Date to ensure the
		// values test out the same
		Date jud  = new Date();
		// Equality is by millisecond value, not by instance or class. A java.util.Date and a
		// java.sql.Date with the same getTime() must give no differences.
		Date jud2 = new Date(jud.getTime()); // a new Date() with same millis
		java.sql.Date jsd = new java.sql.Date(jud.getTime());
		
		thingOne.putDate(dateKey, jud);
		thingTwo.putDate(dateKey, jud);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		thingTwo.putDate(dateKey, jud2);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		thingTwo.putDate(dateKey, jsd);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
	}

	@Test
	public void logDiff_dateInequality() {
		Attribute thingOne = new Attribute();
		Attribute thingTwo = new Attribute();
		
		// both Attribute instances are null, have no children
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		String dateKey    = "date-test";
		
		Date jud  = new Date();
		// A one-second gap is enough to count as one difference, whether the later value is a
		// java.util.Date or a java.sql.Date.
		Date jud2 = new Date(jud.getTime() + 1000); // a new Date() 1 second later
		java.sql.Date jsd2 = new java.sql.Date(jud.getTime() + 1000); // a new java.sql.Date 1 second later
		
		thingOne.putDate(dateKey, jud);
		thingTwo.putDate(dateKey, jud2);
		Assert.assertEquals(1, thingOne.logDiff(thingTwo));
		
		thingTwo.putDate(dateKey, jsd2);
		Assert.assertEquals(1, thingOne.logDiff(thingTwo));
	}
	
	@Test
	public void logDiff_booleanEquality() {
		Attribute thingOne = new Attribute();
		Attribute thingTwo = new Attribute();
		
		// both Attribute instances are null, have no children
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		String dateKey    = "boolean-test";
		
		// Two distinct Boolean objects are used so that equality has to be by value, not by
		// reference.
		Boolean bt1  = new Boolean(true);
		Boolean bt2  = new Boolean(true);
		
		thingOne.putBoolean(dateKey, bt1);
		thingTwo.putBoolean(dateKey, bt1);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		thingTwo.putBoolean(dateKey, bt2);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		thingTwo.putBoolean(dateKey, true);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		thingOne.putBoolean(dateKey, false);
		thingTwo.putBoolean(dateKey, false);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
	}

	@Test
	public void logDiff_booleanInequality() {
		Attribute thingOne = new Attribute();
		Attribute thingTwo = new Attribute();
		
		// both Attribute instances are null, have no children
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		String dateKey = "bool-test";

		thingOne.putBoolean(dateKey, true);
		thingTwo.putBoolean(dateKey, false);
		Assert.assertEquals(1, thingOne.logDiff(thingTwo));
		
		thingOne.putBoolean(dateKey, false);
		thingTwo.putBoolean(dateKey, true);
		Assert.assertEquals(1, thingOne.logDiff(thingTwo));
		
		thingOne.putBoolean(dateKey, true);
		thingTwo.putBoolean(dateKey, true);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
		
		thingOne.putBoolean(dateKey, false);
		thingTwo.putBoolean(dateKey, false);
		Assert.assertEquals(0, thingOne.logDiff(thingTwo));
	}

	@Test
	public void toFieldRowListAndBackAgain() throws java.text.ParseException {
		
		Attribute before = getFoo();
		
		/* should be able to go from an Attribute instance to a List<PersonInfoFieldRow>,
		 * to an Attribute instance
		 */
		List<PersonInfoFieldRow> fieldList = before.toFieldList();
		Attribute after = Attribute.createFromFieldList(fieldList);
		
		/* these diff checks should return no diffs */
		Assert.assertEquals(0, before.logDiff(after));
		Assert.assertEquals(0, after.logDiff(before));
	}
	
	@Test
	public void createFromFieldList() throws java.text.ParseException {
		List<PersonInfoFieldRow> fieldList = new ArrayList<PersonInfoFieldRow>();
		
		// Each row gives a type, a slash-separated path from _ROOT_ and a value. Each parent row
		// comes before its children, and container rows carry an empty value.
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, "_ROOT_", ""));
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, "_ROOT_/netid", "pq12"));
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, "_ROOT_/emplid", "1234567"));
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, "_ROOT_/Names", ""));
		// The NAME type on this row is what lets the Name cast below succeed.
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.NAME  , "_ROOT_/Names/_noname1_", ""));
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, "_ROOT_/Names/_noname1_/First", "Pat"));
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.STRING, "_ROOT_/Names/_noname1_/Last",  "Quill"));
		
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.BOOLEAN, "_ROOT_/testbool", "false"));
		fieldList.add(new PersonInfoFieldRow(PersonInfoFieldRow.DataType.DATE   , "_ROOT_/testdate", "2015-05-28 15:24:11"));
		
		Attribute attr = Attribute.createFromFieldList(fieldList);
		
		l.debug(attr.allToString());
		
		Assert.assertEquals("pq12", attr.get("netid"));
		Assert.assertEquals("1234567", attr.get("emplid"));
		Assert.assertEquals("Pat Quill", ((Name) attr.getChild("Names").getChild("_noname1_")).getFullName());
		
		Assert.assertEquals(false, attr.getBoolean("testbool"));
		// Both sides are reduced to whole seconds because the row's date string has no
		// milliseconds. The month argument to createDate has to line up with the "05" in the
		// string.
		Assert.assertEquals(createDate(2015, 5, 28, 15, 24, 11).getTime() / 1000, attr.getDate("testdate").getTime() / 1000);

	}
	
	@Test
	public void createFromCrummyInternalCsvFormat() throws java.text.ParseException, NotFoundException {
		// Each line is type, path, value. The PERSONINFO type on the root row is what makes the
		// cast to PersonInfo below succeed.
		String csv = 
		  "PERSONINFO,_ROOT_,\n"
		+ "STRING,_ROOT_/Netid,<netid>\n"
		+ "STRING,_ROOT_/Emplid,<emplid>\n"
		+ "STRING,_ROOT_/Affiliations,\n"
		+ "STRING,_ROOT_/Names,\n"
		+ "NAME,_ROOT_/Names/_noname_1,\n"
		+ "STRING,_ROOT_/Names/_noname_1/Prefix,\n"
		+ "STRING,_ROOT_/Names/_noname_1/First,James\n"
		+ "STRING,_ROOT_/Names/_noname_1/Middle,Montgomery\n"
		+ "STRING,_ROOT_/Names/_noname_1/Last,Dinwiddy\n"
		+ "STRING,_ROOT_/Names/_noname_1/Suffix,\n"
		+ "BOOLEAN,_ROOT_/Names/_noname_1/Legal Name,true\n"
		+ "BOOLEAN,_ROOT_/Names/_noname_1/Preferred Name,false\n"
		+ "NAME,_ROOT_/Names/_noname_2,\n"
		+ "STRING,_ROOT_/Names/_noname_2/Prefix,\n"
		+ "STRING,_ROOT_/Names/_noname_2/First,James\n"
		+ "STRING,_ROOT_/Names/_noname_2/Middle,M\n"
		+ "STRING,_ROOT_/Names/_noname_2/Last,Dinwiddy\n"
		+ "STRING,_ROOT_/Names/_noname_2/Suffix,\n"
		+ "BOOLEAN,_ROOT_/Names/_noname_2/Legal Name,false\n"
		+ "BOOLEAN,_ROOT_/Names/_noname_2/Preferred Name,true\n"
		+ "STRING,_ROOT_/Phones,\n"
		+ "PHONE,_ROOT_/Phones/_noname_1,\n"
		+ "STRING,_ROOT_/Phones/_noname_1/Country Code,1\n"
		+ "STRING,_ROOT_/Phones/_noname_1/Area Code,607\n"
		+ "STRING,_ROOT_/Phones/_noname_1/Number,555-0100\n"
		+ "STRING,_ROOT_/Phones/_noname_1/Extension,\n"
		+ "STRING,_ROOT_/Phones/_noname_1/Type,WORK\n"
		+ "STRING,_ROOT_/Phones/_noname_1/Device,Telephone\n"
		+ "BOOLEAN,_ROOT_/Phones/_noname_1/Primary,true\n"
		+ "BOOLEAN,_ROOT_/Phones/_noname_1/Visible,true\n"
		+ "BOOLEAN,_ROOT_/Phones/_noname_1/Work,true\n"
		+ "STRING,_ROOT_/Phones/_noname_1/Used for,\n"
		+ "PHONE,_ROOT_/Phones/_noname_2,\n"
		+ "STRING,_ROOT_/Phones/_noname_2/Country Code,1\n"
		+ "STRING,_ROOT_/Phones/_noname_2/Area Code,607\n"
		+ "STRING,_ROOT_/Phones/_noname_2/Number,555 5555\n"
		+ "STRING,_ROOT_/Phones/_noname_2/Extension,\n"
		+ "STRING,_ROOT_/Phones/_noname_2/Type,HOME\n"
		+ "STRING,_ROOT_/Phones/_noname_2/Device,Telephone\n"
		+ "BOOLEAN,_ROOT_/Phones/_noname_2/Primary,true\n"
		+ "BOOLEAN,_ROOT_/Phones/_noname_2/Visible,false\n"
		+ "BOOLEAN,_ROOT_/Phones/_noname_2/Home,true\n"
		+ "STRING,_ROOT_/Phones/_noname_2/Used for,\n";
		
		PersonInfo info = (PersonInfo) Attribute.createFromCrummyInternalCsvFormat(csv);
		Assert.assertEquals("<netid>", info.getNetid());
		Assert.assertEquals("<emplid>", info.getEmplid());
		// Affiliations has a row but no child rows, so it yields an empty list rather than a
		// missing one.
		Assert.assertEquals(2, info.getNames().size());
		Assert.assertEquals(2, info.getPhones().size());
		Assert.assertEquals(0, info.getAffiliations().size());
		
		// The test expects getName() to pick the name flagged Legal Name (_noname_1). It expects
		// getPreferredName() to pick the one flagged Preferred Name (_noname_2). Empty Prefix and
		// Suffix must add no extra spaces.
		Assert.assertEquals("James Montgomery Dinwiddy", info.getName().getFullName());
		Assert.assertEquals("James M "               + "Dinwiddy", info.getPreferredName().getFullName());
		
		
	}

	
	@Test
	public void toCrummyCsvFormatAndBackAgain() throws java.text.ParseException {
		
		Attribute before = getFoo();
		
		/* should be able to go from an Attribute instance to a String in "crummy internal CSV format",
		 * and then back to an Attribute instance and have it match the original.
		 */
		String csv = before.toCrummyInternalCsvFormat();
		Attribute after = Attribute.createFromCrummyInternalCsvFormat(csv);
		
		/* these diff checks should return no diffs */
		Assert.assertEquals(0, before.logDiff(after));
		Assert.assertEquals(0, after.logDiff(before));
	}
	
	
	/**
	 * Builds the fixture: a root value plus seven children, one grandchild under child3, and a mix
	 * of String, boolean and date children. The asserts along the way check that set() adds no
	 * child and that re-putting child4 replaces it.
	 */
	private Attribute getFoo() {
		Attribute foo = new Attribute();
		Assert.assertEquals(foo.getNumChildren(), 0);
		Assert.assertTrue(!foo.hasChildren());
		
		foo.set("I am foo");
		Assert.assertEquals(foo.getNumChildren(), 0);
		Assert.assertTrue(!foo.hasChildren());
		
		foo.put("child1", "child of foo");
		foo.put("child2", "another child of foo");
		foo.put("child3", "foo, jr");
		
		foo.put("child4", new BooleanAttribute(true));   // boolean as a BooleanAttribute
		Assert.assertEquals(foo.getBoolean("child4"), true);
		foo.putBoolean("child4", true);                  // boolean via putBoolean
		Assert.assertEquals(foo.getBoolean("child4"), true);
		
		foo.put("child5", new BooleanAttribute(false));  // boolean false as a BooleanAttribute
		
		/* an empty DateAttribute expresses a null value of date type */
		foo.put("child6nulldate", new DateAttribute());
		
		Assert.assertEquals(foo.getNumChildren(), 6);
		Assert.assertTrue(foo.hasChildren());
		
		foo.getChild("child3").put("grandchild3.1","grandchild of foo by way of child3");
		
		Date d = createDate(2013, 4, 26);
		
		foo.putDate("child7", d);
		return foo;
	}

}
