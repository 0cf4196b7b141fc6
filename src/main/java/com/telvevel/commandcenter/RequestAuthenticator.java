/*
 * Answers java.net authentication challenges with a fixed username and, as the password, the key
 * given to the constructor.
 */
package com.telvevel.commandcenter;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class RequestAuthenticator extends Authenticator{

    private String key = "";
    public RequestAuthenticator(String key){
        super();
        this.key = key;
    }

    protected PasswordAuthentication getPasswordAuthentication(){
        String username = "MSICommandCenter";
        return new PasswordAuthentication(username, this.key.toCharArray());
    }
}
