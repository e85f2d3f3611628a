// Stand-in for the sign-in (oauth2) library: a user of the SSO directory (written from the callers).
package com.dortavik.oauth2.resource.model;

import lombok.Data;

@Data
public class LdapUser {
  /** The user name, which is the user's email. */
  private String name;
  private String firstName;
  private String lastName;
  private String contactNumber;
}
