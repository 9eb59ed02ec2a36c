/*
 * Base for every reply type, holding the Result that TaskResult reads to decide success.
 */
package it.selbera.milanointaxi.client.api;

public abstract class Response {
    public Result Result;
}
