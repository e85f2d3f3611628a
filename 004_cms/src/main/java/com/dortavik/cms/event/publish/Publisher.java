/*
 * Contract for comparing a new DTO with an old one and publishing any change.
 */
package com.dortavik.cms.event.publish;

public interface Publisher <T> {
  public void compareAndPublish(T newDTO, T oldDTO);
}
