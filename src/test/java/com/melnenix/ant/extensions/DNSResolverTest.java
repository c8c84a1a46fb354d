/*
 * Exercises DNSResolver, which reads a host name from a project property and stores the resolved
 * result under a prefixed name. With no prefix set, the result goes to "resolved." plus the
 * property name. The tests cover a single named property, properties picked by a regex and mapped
 * through a properties-format hosts file, the skip-resolution switch, and fallback to the name
 * itself when lookup fails.
 */
package com.melnenix.ant.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import org.junit.Test;

public class DNSResolverTest extends AntTestCase {

	@Test
	public void resolvesPropertyToAnAddress() throws Exception {
		project.setProperty("local.host", "localhost");
		DNSResolver task = task(new DNSResolver());
		task.setProperty("local.host");
		task.execute();
		// The brackets are stripped so that an address stored in bracketed form, such as [::1],
		// still parses, and the loopback check accepts either an IPv4 or an IPv6 loopback.
		String address = project.getProperty("resolved.local.host").replaceAll("[\\[\\]]", "");
		assertTrue(address, InetAddress.getByName(address).isLoopbackAddress());
	}

	@Test
	public void mapsPatternMatchedPropertiesThroughHostsFile() throws Exception {
		// The hosts file maps dbhost and webhost to fixed addresses, so the expected values do not
		// depend on the machine's own name resolution.
		File hosts = tmp.newFile("hosts.properties");
		FileWriter w = new FileWriter(hosts);
		w.write("dbhost=127.0.0.5\nwebhost=127.0.0.6\n");
		w.close();
		project.setProperty("app.db", "dbhost");
		project.setProperty("app.web", "webhost");
		project.setProperty("other.host", "dbhost");
		DNSResolver task = task(new DNSResolver());
		task.setHostsFile(hosts);
		task.setPropertyPattern("app\\..*");
		task.setPrefix("ip.");
		task.execute();
		assertEquals("127.0.0.5", project.getProperty("ip.app.db"));
		assertEquals("127.0.0.6", project.getProperty("ip.app.web"));
		// other.host also holds dbhost, but its name does not match app\..*, so no ip.other.host
		// property may be written.
		assertNull(project.getProperty("ip.other.host"));
	}

	@Test
	public void skipResolutionKeepsTheName() {
		project.setProperty("local.host", "localhost");
		DNSResolver task = task(new DNSResolver());
		task.setProperty("local.host");
		task.setSkipResolution(true);
		task.execute();
		assertEquals("localhost", project.getProperty("resolved.local.host"));
	}

	@Test
	public void unknownHostFallsBackToItsName() {
		// The .invalid top-level domain is reserved and never resolves, so the lookup fails and
		// the plain name is stored.
		project.setProperty("bad.host", "nohost.invalid");
		DNSResolver task = task(new DNSResolver());
		task.setProperty("bad.host");
		task.execute();
		assertEquals("nohost.invalid", project.getProperty("resolved.bad.host"));
	}
}
