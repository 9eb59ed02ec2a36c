/*
 * Crash reply with no fields beyond those of Response.
 */
package it.selbera.milanointaxi.client.api;

public class CrashResponse extends Response {
}
