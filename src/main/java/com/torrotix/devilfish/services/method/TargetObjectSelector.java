package com.torrotix.devilfish.services.method;

import java.io.Serializable;

/**
 * Target Object Selector interface -- allows implementation of a selector which
 * can return a specific object reference based on context information such as
 * the currently executing Thread.
 */
public interface TargetObjectSelector
extends Serializable {
    /**
     * Return an Object reference which is appropriate for the given context.
     */
    public Object getTargetObject();
}
