/*
 * Stand-in for libcocosdenshion, cocos2d-x's audio engine, which this build does not rebuild.
 * SlcqDroid loads it before libslcq; the Java code calls nothing in it, so it is empty.
 */
