/*
 * Stand-in for the outside identity library, which can't be had here: the administrators are the
 * engine's camunda-admin group.
 */
package io.cronapp.bpm.identity.plugin.support.util;

import org.camunda.bpm.engine.authorization.Groups;

public final class Utils {

  private Utils() { }

  public static String getAdminRoleName() {
    return Groups.CAMUNDA_ADMIN;
  }
}
