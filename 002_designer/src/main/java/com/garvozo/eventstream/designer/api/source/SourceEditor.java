/*
 * Abstract marker type for source editors, adding no members.
 */
package com.garvozo.eventstream.designer.api.source;

import com.garvozo.eventstream.designer.api.EventStreamEditor;

public abstract class SourceEditor extends EventStreamEditor {}
