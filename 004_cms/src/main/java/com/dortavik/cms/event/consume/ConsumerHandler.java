package com.dortavik.cms.event.consume;

/**
 * Callback that processes one raw record value with its partition.
 */
public interface ConsumerHandler {

  void handle(String data, int partition);

}
