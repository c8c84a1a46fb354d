/*
 * Replaces host names held in Ant properties with one chosen IP address, written under the same
 * property name plus a prefix. Hosts come from properties whose names match a regex and from
 * explicitly named properties, and each value goes through resolve. resolve honours skip mode,
 * then a preferred-host map loaded from a properties file, then DNS lookup, where InetComparator
 * sorts all returned addresses and the first one wins. A single comparator is shared by every
 * lookup in one execute call, so its reachability cache lasts across all of them. When lookup
 * fails, the original host name is written instead.
 */
package com.melnenix.ant.extensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class DNSResolver extends Task {
	private String prefix = "resolved.";
	
	private final List<String> properties = new ArrayList<String>();
	private String propertyPattern = null;
	private boolean preferIPv6 = true;
	private boolean useIPv6Brackets = true;
	private boolean allowIPv6LinkLocalAddress = false;
	private boolean useHeuristics = true;
	private boolean debug = false;
	private boolean skipResolution = false;
	
	private final Map<String,String> preferredHosts = new HashMap<String, String>();
	
	@SuppressWarnings("unchecked")
	@Override
	public void execute() throws BuildException {
		Project p = this.getProject();
		System.out.println("Starting DNS resolution...");
		// Created once per execute, so isReachable results cached for one host are reused when
		// later properties resolve to the same addresses.
		InetComparator c = new InetComparator();
		
		if (propertyPattern != null) {
			// matches() requires the regex to cover the whole key, not just part of it.
			Pattern propP = Pattern.compile(propertyPattern);
			Hashtable<String, Object> allProps = p.getProperties();
			Set<Map.Entry<String, Object>> e = allProps.entrySet();
			for (Map.Entry<String, Object> entry : e) {
				String key = entry.getKey();
				if (propP.matcher(key).matches()) {
					Object value = entry.getValue();
					if (value instanceof String && ! "".equals(value)) {
						// With the default prefix, key "db.host" is written as "resolved.db.host";
						// non-String and empty values are skipped.
						this.resolve((String)value, prefix+key, c);
					}
				}
			}
		}
			
		// These run after the pattern pass, so a name that is both listed and matched is resolved
		// twice under the same output key.
		for (String propName : properties) {
			String propValue = p.getProperty(propName);
			if (propValue == null || "".equals(propValue)) {
				// do nothing
			} else {
				this.resolve(propValue, prefix+propName, c);
			}
		}
		System.out.println("Finished DNS resolution.");
	}
	
	/**
	 * Returns a negative number when addr1 should come first, so after sorting the preferred
	 * address sits at index 0. The rules run in a fixed order (reachable, non-multicast,
	 * non-loopback, real interface, non-link-local, IPv6, name heuristics, text order), and the
	 * first rule that tells the two apart decides.
	 */
	private class InetComparator implements Comparator<InetAddress> {
		private final int PREFER_ADDR1 = -1;
		private final int PREFER_ADDR2 = 1;
		
		private final Map<InetAddress, String> canonicalNameCache = new HashMap<InetAddress, String>();
		
		public int compare(InetAddress addr1, InetAddress addr2) {
			// most likely option:  it's reachable!
			boolean addr1Reachable = isReachable(addr1);
			// Each uncached check can block for up to the 10 second timeout in isReachable.
			boolean addr2Reachable = isReachable(addr2);
			if (addr1Reachable && ! addr2Reachable) {
				debug("Address1 is reachable: " + addr1.getHostAddress() + " over: " + addr2.getHostAddress());
				return PREFER_ADDR1;
			} else if (addr2Reachable && ! addr1Reachable) {
				debug("Address2 is reachable: " + addr2.getHostAddress() + " over: " + addr1.getHostAddress());
				return PREFER_ADDR2;
			}
			
			// second most likely:  it's multicast
			boolean addr1Multicast = addr1.isMulticastAddress();
			boolean addr2Multicast = addr2.isMulticastAddress();
			if (addr1Multicast && ! addr2Multicast) {
				debug("Address2 is not multicast: " + addr2.getHostAddress() + " over: " + addr1.getHostAddress());
				return PREFER_ADDR2;
			} else if (addr2Multicast && ! addr1Multicast) {
				debug("Address1 is not multicast: " + addr1.getHostAddress() + " over: " + addr2.getHostAddress());
				return PREFER_ADDR1;
			}
			
			// third most likely:  it's loopback
			boolean addr1Loop = addr1.isLoopbackAddress();
			boolean addr2Loop = addr2.isLoopbackAddress();
			if (addr1Loop && ! addr2Loop) {
				debug("Address2 is not loopback: " + addr2.getHostAddress() + " over: " + addr1.getHostAddress());
				return PREFER_ADDR2;
			} else if (addr2Loop && ! addr1Loop) {
				debug("Address1 is not loopback: " + addr1.getHostAddress() + " over: " + addr2.getHostAddress());
				return PREFER_ADDR1;
			}
			
			// fourth most likely: it's virtual
			NetworkInterface intf1 = null;
			// An address whose interface lookup throws loses the comparison outright.
			try {
				intf1 = NetworkInterface.getByInetAddress(addr1);
			} catch (SocketException e) {
				e.printStackTrace();
				return PREFER_ADDR2;
			}
			NetworkInterface intf2 = null;
			try {
				intf2 = NetworkInterface.getByInetAddress(addr2);
			} catch (SocketException e) {
				e.printStackTrace();
				return PREFER_ADDR1;
			}
			// getByInetAddress returns null for an address not bound to a local interface, and
			// such an address counts as virtual here.
			boolean intf1Virtual = intf1 == null || intf1.isVirtual();
			boolean intf2Virtual = intf2 == null || intf2.isVirtual();
			if (intf1Virtual && ! intf2Virtual) {
				debug("Interface2 is not virtual: " + addr2.getHostAddress() + " over: " + addr1.getHostAddress());
				return PREFER_ADDR2;
			} else if (intf2Virtual && ! intf1Virtual) {
				debug("Interface1 is not virtual: " + addr1.getHostAddress() + " over: " + addr2.getHostAddress());
				return PREFER_ADDR1;			
			}
			
			// Only reached when both sides count as virtual; a real but virtual local interface
			// then beats having no interface at all.
			if (intf1 == null && intf2 != null) {
				return PREFER_ADDR2;
			} else if (intf2 == null && intf1 != null) {
				return PREFER_ADDR1;
			}
			
			// next: link local
			if (! allowIPv6LinkLocalAddress) {
				boolean addr1LinkLocal = addr1.isLinkLocalAddress();
				boolean addr2LinkLocal = addr2.isLinkLocalAddress();
				if (addr1LinkLocal && ! addr2LinkLocal) {
					debug("Address2 is not link local: " + addr2.getHostAddress() + " over: " + addr1.getHostAddress());
					return PREFER_ADDR2;
				} else if (addr2LinkLocal && ! addr1LinkLocal) {
					debug("Address1 is not link local: " + addr1.getHostAddress() + " over: " + addr2.getHostAddress());
					return PREFER_ADDR1;
				}
			}
			
			// Two IPv6 addresses stay tied and fall through to the later rules.
			if (preferIPv6) {
				boolean addr1Ipv6 = addr1 instanceof Inet6Address;
				boolean addr2Ipv6 = addr2 instanceof Inet6Address;
				if (addr1Ipv6) {
					if (addr2Ipv6) {
						// tied for now
					} else {
						debug("Address1 is IPv6: " + addr1.getHostAddress() + " over: " + addr2.getHostAddress());
						return PREFER_ADDR1;
					}
				} else if (addr2Ipv6) {
					debug("Address2 is IPv6: " + addr2.getHostAddress() + " over: " + addr1.getHostAddress());
					return PREFER_ADDR2;
				}
			}
			
			// Display names containing "wireless", "virtual" or "tunnel" lose, and then interface
			// names starting with "eth" win. Addresses with no local interface get "" for both
			// names, so these rules never separate them.
			if (useHeuristics) {	
				String intf1DisplayName = intf1 == null ? "" : 
					(intf1.getDisplayName() != null ? intf1.getDisplayName().toLowerCase() : "");
				String intf2DisplayName = intf2 == null ? "" : 
					(intf2.getDisplayName() != null ? intf2.getDisplayName().toLowerCase() : "");
				
				boolean badIntf1DisplayName = intf1DisplayName.contains("wireless") || intf1DisplayName.contains("virtual") || intf1DisplayName.contains("tunnel");
				boolean badIntf2DisplayName = intf2DisplayName.contains("wireless") || intf2DisplayName.contains("virtual") || intf2DisplayName.contains("tunnel");
				if (badIntf1DisplayName && ! badIntf2DisplayName) {
					debug("Heuristic (interface2 has a better display name): \"" + intf2DisplayName + "\"/" +addr2.getHostAddress() + " over: \"" + intf1DisplayName + "\"/" +addr1.getHostAddress());
					return PREFER_ADDR2;
				} else if (badIntf2DisplayName && ! badIntf1DisplayName) {
					debug("Heuristic (interface1 has a better display name): \"" + intf1DisplayName + "\"/" +addr1.getHostAddress() + " over: \"" + intf2DisplayName + "\"/" +addr2.getHostAddress());
					return PREFER_ADDR1;
				}
				
				String intf1Name = intf1 == null ? "" : intf1.getName();
				String intf2Name = intf2 == null ? "" : intf2.getName();
				boolean intf1isEth = intf1Name.startsWith("eth");
				boolean intf2isEth = intf2Name.startsWith("eth");
				if (intf1isEth && ! intf2isEth) {
					debug("Heuristic (interface1 has a better name): " + intf1Name + "/" +addr1.getHostAddress() + " over: " + intf2Name + "/" + addr2.getHostAddress());
					return PREFER_ADDR1;
				} else if (intf2isEth && ! intf1isEth) {
					debug("Heuristic (interface2 has a better name): " + intf2Name + "/" +addr2.getHostAddress() + " over: " + intf1Name + "/" + addr1.getHostAddress());
					return PREFER_ADDR2;
				}
			}
			
			int result = addr1.getHostAddress().compareTo(addr2.getHostAddress());
			debug("Fallthrough... ");
			if (result < 0) {
				debug("FALL: " + addr1.getHostAddress() + " over: " + addr2.getHostAddress());
			} else if (result > 0) {
				debug("FALL: " + addr2.getHostAddress() + " over: " + addr1.getHostAddress());
			} else {
				debug("FALL: " + addr1.getHostAddress() + " eqal: " + addr2.getHostAddress());
			}
			return result;
		}

		private final Map<String,Boolean> reachabilityMap = new HashMap<String, Boolean>();
		/**
		 * Results are cached by textual address; an IOException is stored as unreachable and not
		 * retried.
		 */
		private boolean isReachable(InetAddress addr) {
			final int timeout = 10000;
			String host = addr.getHostAddress();
			Boolean isReachable = reachabilityMap.get(host);
			if (isReachable == null) {
				// not cached
				try {
					isReachable = addr.isReachable(timeout);
				} catch (IOException e) {
					isReachable = Boolean.FALSE;
				}
				reachabilityMap.put(host, isReachable);
			}
			return isReachable;
		}

		private final List<String> dnsSuffixes = new ArrayList<String>();
		private boolean builtSuffixList = false;
		/**
		 * Builds the DNS search-suffix list once. On Windows it parses ipconfig /all output: a
		 * line with "DNS" and "Suffix" starts the list with the text after its colon, and
		 * following lines containing "." are added until one does not. Elsewhere it takes every
		 * token after the keyword on "search" lines of /etc/resolv.conf.
		 */
		private List<String> getDnsSuffixes() {
			boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
			if (! builtSuffixList) {
				if (isWindows) {
					// ipconfig /all
					try {
						Process p = Runtime.getRuntime().exec("ipconfig /all");
						BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String line = null;
						boolean isDnsMode = false;
						while ((line = input.readLine()) != null) {
							if (isDnsMode) {
								if (line.contains(".")) {
									// still in DNS mode
									dnsSuffixes.add(line.trim());
								} else {
									// done
									while ((line = input.readLine()) != null) {
										// drain the stream
									}
									break;
								}								
							} else {
								if (line.contains("DNS") && line.contains("Suffix")) {
									isDnsMode = true;
									// An exception here, for example a header with no colon, is
									// caught below and ends parsing with whatever was collected.
									line = line.split(":")[1].trim();
									dnsSuffixes.add(line);
								}								
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {// no windows... probably *nix.  Read /etc/resolv.conf.
					BufferedReader input = null;
					try {
						input = new BufferedReader(new FileReader("/etc/resolv.conf"));
						String line = null;
						while ((line = input.readLine()) != null) {
							line = line.trim().toLowerCase();
							if (line.startsWith("search")) {
								// "search a.com b.com" splits into ["search", "a.com", "b.com"],
								// adding two suffixes.
								String[] suffixes = line.split("\\s+");
								if (suffixes.length >= 2) {
									for (int i = 1; i < suffixes.length; i++) {
										String suffix = suffixes[i].trim();
										if (! "".equals(suffix)) {
											dnsSuffixes.add(suffix);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
				}
			}
			// Set even when reading failed, so a failed read is not repeated on later calls.
			builtSuffixList = true;
			return dnsSuffixes;
		}
	}
		
	/**
	 * Writes one value to outputKey: the host itself in skip mode, its preferred mapping if one
	 * exists, or the top-sorted resolved address. An unknown host also writes the host itself.
	 */
	private void resolve(String host, String outputKey, Comparator<InetAddress> c) {
		Project p = this.getProject();
		if (skipResolution) {
			debug("Skipping name resolution for [" + host + "]");
			setAndLogProperty(p, outputKey, host);
		} else {
			String preferredMapping = preferredHosts.get(host);
			if (preferredMapping != null) {
				debug("Found preferred mapping for host [" + host + "] to [" + preferredMapping + "]");
				setAndLogProperty(p,outputKey, preferredMapping);
			} else {
				try {
					InetAddress selected = null;
					
					InetAddress[] allAddresses = InetAddress.getAllByName(host);
					if (allAddresses != null && allAddresses.length > 0) {
						// The sort may call compare many times, and each call can trigger
						// reachability checks for any addresses not yet cached.
						Arrays.sort(allAddresses, c);
						selected = allAddresses[0];
					}
					
					if (selected == null) {
						System.err.println("Could not find suitable address.  ["+outputKey+"] will be set to [" + host + "]");
						setAndLogProperty(p,outputKey, host);
					} else {
						String address = selected.getHostAddress();
						// "::1" becomes "[::1]", the form a URL needs before a ":port" suffix.
						if (selected instanceof Inet6Address && useIPv6Brackets) {
							address = "[" + address + "]";
						}
						setAndLogProperty(p,outputKey, address);
					}
					
				} catch (UnknownHostException e) {
					// The property is still set, to the host name itself, so later targets that
					// read it do not fail.
					System.err.println("Host not found [" + host + "].  ["+outputKey+"] will be set to [" + host + "]");
					e.printStackTrace();
					setAndLogProperty(p,outputKey, host);
				}
			}
		}
	}
	
	/**
	 * Each written property is also echoed to standard output as key=value.
	 */
	private void setAndLogProperty(Project p, String key, String value) {
		p.setProperty(key, value);
		System.out.println(key + "=" + value);
	}

	/**
	 * Each call appends one property name to the list read by execute.
	 */
	public void setProperty(String property) {
		this.properties.add(property);
	}
	
	public void setPreferIPv6(boolean doPreferIPv6) {
		this.preferIPv6 = doPreferIPv6;
	}
	
	public void setIPv6BracketedOutput(boolean useBrackets) {
		this.useIPv6Brackets = useBrackets;
	}
	
	public void setAllowIPv6LinkLocalAddress(boolean doAllow) {
		this.allowIPv6LinkLocalAddress = doAllow;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public void setUseHeuristics(boolean doUse) {
		this.useHeuristics = doUse;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	private void debug(String msg) {
		if (debug) {
			System.out.println("DEBUG: " + msg);
		}
	}
	
	public void setPropertyPattern(String regex) {
		this.propertyPattern = regex;
	}
	
	/**
	 * Loads java.util.Properties entries mapping a host to the exact text written for it; that
	 * text is used as-is, with no brackets added. A file that fails to load adds nothing, a
	 * missing file is reported and ignored, and later files override earlier keys.
	 */
	public synchronized void setHostsFile(File hosts) {
		if (hosts.exists()) {
			InputStream in = null;
			Properties props = new Properties();
			try {
				in = new FileInputStream(hosts);
				props.load(in);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				System.err.println("Error opening input stream for [" + hosts.getAbsolutePath() + "]");
				return;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			Set<Map.Entry<Object, Object>> entrySet = props.entrySet();
			for (Map.Entry<Object,Object> e : entrySet) {
				preferredHosts.put(e.getKey().toString(), e.getValue().toString());
			}
		} else {
			System.err.println("File [" + hosts.getAbsolutePath() + "] does not exist.  Ignoring.");
		}
	}
	
	/**
	 * In skip mode the host is copied unchanged, and the preferred-host map is not consulted.
	 */
	public void setSkipResolution(boolean doSkip) {
		this.skipResolution = doSkip;
	}
}
