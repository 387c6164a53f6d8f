// Stand-in for the host platform's MessageDisplayComponent: a component that can show a prompt,
// an info or a warning message over its content.
package com.garvozo.ignition.designer.mvvm.messagedisplay;

public interface MessageDisplayComponent {
    void setPrompt(String prompt);

    void setInfo(String info);

    void setWarn(String warn);

    void clearAlerts();
}
