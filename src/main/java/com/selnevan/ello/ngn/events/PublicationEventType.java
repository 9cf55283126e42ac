/*
 * Outcomes of a publish or unpublish request: succeeded, failed, or still in progress.
 */
package com.selnevan.ello.ngn.events;

/**
 * Publication (PUBLISH) events that the engine reports.
 */
public enum PublicationEventType {
    PUBLICATION_OK, PUBLICATION_NOK, PUBLICATION_INPROGRESS,
    UNPUBLICATION_OK, UNPUBLICATION_NOK, UNPUBLICATION_INPROGRESS
}
