// Stand-in for the maker's finance library: the caller's identity, bound to the current thread.
package com.dortavik.finance.context;

import com.dortavik.finance.enums.BusinessContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.ToString;

/**
 * One per thread, created on first use. Request threads get it filled by the service's
 * interceptor; worker threads get a copy from whoever handed them the work (see
 * ContextAwareExecutorFactory, the import framework and the task executor).
 */
@Data
public class UserContext {

  private static final ThreadLocal<UserContext> CURRENT = ThreadLocal.withInitial(UserContext::new);

  private String username;
  private String email;
  private Long userId;
  @ToString.Exclude
  private String token;
  private String firstName;
  private String lastName;
  private String contactNumber;
  private Set<String> accessRoleSet = new HashSet<>();
  private BusinessContext businessContext;
  /** Free-form values, e.g. "payload" and "taskId" while a scheduled task runs. */
  private Map<String, String> attributes = new HashMap<>();

  public static UserContext current() {
    return CURRENT.get();
  }

  public static void clear() {
    CURRENT.remove();
  }

  /** Makes the given context the current one of this thread. */
  public static void set(UserContext userContext) {
    CURRENT.set(userContext);
  }

  /** A copy that another thread can own (role set and attributes are copied too). */
  public UserContext copy() {
    UserContext copy = new UserContext();
    copy.username = username;
    copy.email = email;
    copy.userId = userId;
    copy.token = token;
    copy.firstName = firstName;
    copy.lastName = lastName;
    copy.contactNumber = contactNumber;
    copy.accessRoleSet = accessRoleSet == null ? new HashSet<>() : new HashSet<>(accessRoleSet);
    copy.businessContext = businessContext;
    copy.attributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
    return copy;
  }
}
