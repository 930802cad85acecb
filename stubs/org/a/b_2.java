// Stand-in for the obfuscated JSON library: its checked JSON exception.
package org.a;

public final class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
