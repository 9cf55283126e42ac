/*
 * Exposes a stored preference value and whether changing it needs a SIP stack restart.
 */
package com.ixvolia.ello.configuration.preference;

public interface PersistentValue
{
	Object getPersistedObject();
	boolean shouldRestartSipStackOnChange();


}
