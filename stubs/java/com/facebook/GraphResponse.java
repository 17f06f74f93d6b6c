// Stand-in for the Facebook SDK 4.x GraphResponse (com.facebook): the answer to a GraphRequest, empty here.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
