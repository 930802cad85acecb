/*
 * Holds the server's base URL as a public constant.
 */
package com.valrovo.user_v2;

public final class ServerConfig {

    public static final String BASE_URL = "http://www.library.example";
}
