/*
 * Stand-in for the outside identity library, which can't be had here: a request with valid HTTP
 * Basic credentials runs as that user and its groups on the default engine; any other gets 401.
 */
package io.cronapp.bpm.identity.plugin.filter;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngines;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.rest.security.auth.AuthenticationProvider;
import org.camunda.bpm.engine.rest.security.auth.AuthenticationResult;
import org.camunda.bpm.engine.rest.security.auth.impl.HttpBasicAuthenticationProvider;

public class CronRestAuthenticationFilter implements Filter {

  private final AuthenticationProvider provider = new HttpBasicAuthenticationProvider();

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    ProcessEngine engine = ProcessEngines.getDefaultProcessEngine();
    AuthenticationResult result = provider.extractAuthenticatedUser((HttpServletRequest) request, engine);
    if (!result.isAuthenticated()) {
      ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      provider.augmentResponseByAuthenticationChallenge((HttpServletResponse) response, engine);
      return;
    }
    IdentityService identityService = engine.getIdentityService();
    String userId = result.getAuthenticatedUser();
    List<String> groupIds = identityService.createGroupQuery().groupMember(userId).list().stream()
            .map(Group::getId).collect(Collectors.toList());
    identityService.setAuthentication(userId, groupIds);
    try {
      chain.doFilter(request, response);
    } finally {
      identityService.clearAuthentication();
    }
  }
}
