package com.tencent.tac;

/**
 * Base of the services configured through TACApplication.
 */
public abstract class TACBaseService {
}
