// Stand-in for the host platform's View: a Swing view that binds itself to a view model and
// releases its bindings when disposed.
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.client.util.gui.Disposable;

public interface View<T extends ViewModel> extends Disposable {
    void bindUI(T vm);
}
