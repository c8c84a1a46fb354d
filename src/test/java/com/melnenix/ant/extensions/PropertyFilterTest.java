/*
 * Checks that PropertyFilter adds project properties as global filter tokens, except those whose
 * names match its comma-separated exclude patterns.
 */
package com.melnenix.ant.extensions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PropertyFilterTest extends AntTestCase {

	@Test
	public void addsPropertiesButExcludedAsGlobalFilters() {
		project.setProperty("greeting", "Hello");
		project.setProperty("secret.key", "hidden");
		PropertyFilter task = task(new PropertyFilter());
		task.setExclude("secret\\..*,nothing");
		task.execute();
		// @secret.key@ stays literal because "secret\..*" matches it, while "nothing" matches no
		// property and has no effect.
		assertEquals("Hello, @secret.key@!", project.getGlobalFilterSet().replaceTokens("@greeting@, @secret.key@!"));
	}
}
