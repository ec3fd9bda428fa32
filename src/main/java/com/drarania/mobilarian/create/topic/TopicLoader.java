/*
 * Lets a wizard page ask its host activity to start loading.
 */
package com.drarania.mobilarian.create.topic;

public interface TopicLoader {
    void loadTopic();
}
