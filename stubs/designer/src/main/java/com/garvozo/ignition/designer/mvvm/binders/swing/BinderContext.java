// Stand-in for the host platform's BinderContext: collects the subscriptions and disposables of a
// view's bindings so that one dispose releases them all. A context hangs off its components as a
// client property, so a view and its parts share one.
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.designer.gui.ClientPropertyAwareObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import javax.swing.JComponent;

public final class BinderContext implements Consumer<Flow.Subscription>, Disposable {

    private static final Object KEY = BinderContext.class;

    private final List<Flow.Subscription> subscriptions = new ArrayList<>();
    private final List<Disposable> disposables = new ArrayList<>();
    private final List<JComponent> components = new ArrayList<>();
    private final List<ClientPropertyAwareObject> objects = new ArrayList<>();

    public static BinderContext getIfAbsentCreateThenAddComponent(JComponent component) {
        if (component.getClientProperty(KEY) instanceof BinderContext context) {
            return context;
        }
        var context = new BinderContext();
        context.addComponent(component);
        return context;
    }

    public static BinderContext getIfAbsentCreateThenAddComponent(ClientPropertyAwareObject object) {
        if (object.getClientProperty(KEY) instanceof BinderContext context) {
            return context;
        }
        var context = new BinderContext();
        object.putClientProperty(KEY, context);
        synchronized (context) {
            context.objects.add(object);
        }
        return context;
    }

    /**
     * Disposes the component's context, if it has one, and detaches it from all its components.
     */
    public static void disposeAndClean(JComponent component) {
        if (component.getClientProperty(KEY) instanceof BinderContext context) {
            context.dispose();
        }
    }

    public synchronized void addComponent(JComponent component) {
        if (!components.contains(component)) {
            components.add(component);
            component.putClientProperty(KEY, this);
        }
    }

    public synchronized void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Keeps a subscription made with this context, to cancel it on dispose.
     */
    @Override
    public synchronized void accept(Flow.Subscription subscription) {
        subscriptions.add(subscription);
    }

    @Override
    public void dispose() {
        List<Flow.Subscription> toCancel;
        List<Disposable> toDispose;
        synchronized (this) {
            toCancel = List.copyOf(subscriptions);
            toDispose = List.copyOf(disposables);
            subscriptions.clear();
            disposables.clear();
            components.forEach(component -> component.putClientProperty(KEY, null));
            objects.forEach(object -> object.putClientProperty(KEY, null));
            components.clear();
            objects.clear();
        }
        toCancel.forEach(Flow.Subscription::cancel);
        toDispose.forEach(Disposable::dispose);
    }
}
