/*
 * Names a string key-value pair that WebApiClient turns into a path segment or query pair.
 */
package it.selbera.milanointaxi.client.api;

import java.util.AbstractMap;

public class WebApiParameter extends AbstractMap.SimpleEntry<String, String>{

    private static final long serialVersionUID = 889065862851750240L;

    public WebApiParameter(String parameterName, String parameterValue){
        super(parameterName, parameterValue);
    }
}
