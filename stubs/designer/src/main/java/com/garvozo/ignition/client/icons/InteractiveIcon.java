// Stand-in for the host platform's InteractiveIcon: an icon that components draw in their normal,
// hovered and selected states alike in the stand-in.
package com.garvozo.ignition.client.icons;

import javax.swing.Icon;

public interface InteractiveIcon extends Icon {
}
