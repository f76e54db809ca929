/*
 * Stand-in for the outside identity library, which can't be had here: the engine keeps its own
 * identity service, the users and groups in its tables.
 */
package io.cronapp.bpm.identity.plugin;

import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;

public class CronIdentityProviderPlugin extends AbstractProcessEnginePlugin {
}
