// Stand-in for the host platform's ViewModel: marks the state and logic behind a View.
package com.garvozo.ignition.designer.mvvm;

public interface ViewModel {
}
