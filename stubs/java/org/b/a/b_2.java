// Stand-in for an obfuscated outside type (org.b.a.b_2): the listener that ThirdPartyAuth hands to
// the token screens. The app only stores it; none of its members is called, and its library could
// not be named from its use.
package org.b.a;

public interface b_2 {
}
