/*
 * Stand-in for the outside identity library, which can't be had here: the web apps sign in with
 * HTTP Basic, checked against the engine's own users.
 */
package io.cronapp.bpm.identity.plugin.filter;

import org.camunda.bpm.engine.rest.security.auth.impl.HttpBasicAuthenticationProvider;

public class CronWebAuthenticationProvider extends HttpBasicAuthenticationProvider {
}
