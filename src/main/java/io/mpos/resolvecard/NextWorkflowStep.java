/*
 * Steps card resolution can hand off to; CONTACTLESS follows a user opt-out.
 */
package io.mpos.resolvecard;

public enum NextWorkflowStep {

    CONTACTLESS,

}
