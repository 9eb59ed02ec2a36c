/*
 * Password-change reply with no fields beyond those of Response.
 */
package it.selbera.milanointaxi.client.api;

public class ModifyPasswordResponse extends Response {
}
