package unit.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * With the list empty, running this suite executes no tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
})

public class SeveralTests {

	// If more than one listed test needs to run, list them (in order)
	//      in the @SuiteClasses list up above.
	
}
