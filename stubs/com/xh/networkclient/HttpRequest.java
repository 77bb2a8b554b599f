// Stand-in for the maker's network client (com.xh.networkclient, not served): only the members this app calls.
package com.xh.networkclient;

/**
 * 请求方式。
 */
public class HttpRequest {

    public enum RequestMethod {
        GET, POST
    }
}
