package com.dortavik.cms.event.consume;

/**
 * Lets a handler register under the payload-type value that selects it.
 */
public interface HandlerRegistry {

  void register(ConsumerHandler consumerHandler, String payloadClass);
}
