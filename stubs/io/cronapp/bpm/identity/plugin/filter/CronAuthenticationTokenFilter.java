/*
 * Stand-in for the outside identity library, which can't be had here: sign-in is the HTTP Basic
 * header that the other filters read, so this one hands each request on.
 */
package io.cronapp.bpm.identity.plugin.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CronAuthenticationTokenFilter implements Filter {

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    chain.doFilter(request, response);
  }
}
