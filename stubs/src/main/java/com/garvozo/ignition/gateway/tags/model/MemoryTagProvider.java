// Stand-in for the host platform's tag system on the gateway: one provider, "default", whose tags
// live in memory and are created by their first write. Listeners are called outside the lock.
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.annotations.GuardedBy;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

public class MemoryTagProvider implements GatewayTagManager {

    private static final Set<String> PROVIDERS = Set.of("default");
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private static final System.Logger LOG = System.getLogger(MemoryTagProvider.class.getName());

    private record Subscription(BasicTagPath path, TagChangeListener listener) {}

    private record Delivery(TagChangeListener listener, TagChangeEvent event) {}

    private final Object lock = new Object();

    @GuardedBy("lock")
    private final Map<BasicTagPath, QualifiedValue> tags = new LinkedHashMap<>();

    @GuardedBy("lock")
    private final List<Subscription> subscriptions = new ArrayList<>();

    // Events are queued under the lock in the order of the changes and handed out by one thread
    // at a time, so every listener sees a tag's changes in the order they were stored.
    @GuardedBy("lock")
    private final Queue<Delivery> pending = new ArrayDeque<>();

    @GuardedBy("lock")
    private boolean delivering;

    public MemoryTagProvider() {
    }

    /**
     * The tag's value, quality and timestamp as text, or why the path does not parse.
     */
    public String read(String path) {
        try {
            return readAsync(List.of(TagPathParser.parse(path))).join().get(0).toString();
        } catch (IOException e) {
            return "Invalid tag path: " + e.getMessage();
        }
    }

    /**
     * Writes "true"/"false" as a boolean, a whole number as an Integer (or Long), a decimal as a
     * Double and anything else as the string itself.
     */
    public QualityCode write(String path, String valueText) {
        TagPath tagPath = TagPathParser.parseSafe(path);
        if (tagPath == null) {
            return QualityCode.Bad;
        }
        return writeAsync(List.of(tagPath), Collections.singletonList(parseValue(valueText)), SecurityContext.systemContext())
            .join().get(0);
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("paths and listeners differ in length"));
        }
        synchronized (lock) {
            for (int i = 0; i < paths.size(); i++) {
                BasicTagPath path = normalize(paths.get(i));
                TagChangeListener listener = listeners.get(i);
                subscriptions.add(new Subscription(path, listener));
                if (hasWildcard(path)) {
                    for (Map.Entry<BasicTagPath, QualifiedValue> tag : tags.entrySet()) {
                        if (matches(path, tag.getKey())) {
                            pending.add(new Delivery(listener, new TagChangeEvent(tag.getKey(), tag.getValue(), true)));
                        }
                    }
                } else {
                    pending.add(new Delivery(listener, new TagChangeEvent(path, currentValue(path), true)));
                }
            }
        }
        deliverPending();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("paths and listeners differ in length"));
        }
        synchronized (lock) {
            for (int i = 0; i < paths.size(); i++) {
                BasicTagPath path = normalize(paths.get(i));
                TagChangeListener listener = listeners.get(i);
                subscriptions.removeIf(s -> s.path().equals(path) && s.listener() == listener);
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths) {
        List<QualifiedValue> values = new ArrayList<>();
        synchronized (lock) {
            for (TagPath path : paths) {
                // A path that names a property reads as Bad_Unsupported in this stub, where the
                // host platform's tag system returns that property's value.
                values.add(path.getProperty() != null
                    ? badValue(QualityCode.Bad_Unsupported)
                    : currentValue(normalize(path)));
            }
        }
        return CompletableFuture.completedFuture(values);
    }

    /**
     * At the top, the providers; under a provider or folder, the next component of each tag below
     * it, by name. A tag and a folder are told apart only by what lies under them.
     */
    @Override
    public CompletableFuture<List<TagPath>> browseAsync(TagPath parent) {
        if (parent.getSource() == null) {
            return CompletableFuture.completedFuture(PROVIDERS.stream().sorted()
                .<TagPath>map(provider -> new BasicTagPath(provider, List.of())).toList());
        }
        BasicTagPath folder = normalize(parent);
        Set<TagPath> children = new LinkedHashSet<>();
        synchronized (lock) {
            for (BasicTagPath tag : tags.keySet()) {
                for (TagPath p = tag; p.getParentPath() != null; p = p.getParentPath()) {
                    if (folder.equals(p.getParentPath())) {
                        children.add(p);
                        break;
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(children.stream()
            .sorted(Comparator.comparing(TagPath::getLastPathComponent)).toList());
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<?> values, SecurityContext securityContext) {
        if (paths.size() != values.size()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("paths and values differ in length"));
        }
        // The security context is ignored here, so any write is allowed, where the host platform
        // checks it against the tag's write permissions.
        List<QualityCode> results = new ArrayList<>();
        synchronized (lock) {
            for (int i = 0; i < paths.size(); i++) {
                BasicTagPath path = normalize(paths.get(i));
                if (!providerExists(path.getSource())) {
                    results.add(QualityCode.Bad_NotFound);
                } else if (paths.get(i).getProperty() != null || path.getParentPath() == null || hasWildcard(path)) {
                    // Only a tag's value can be written, and only to one named tag.
                    results.add(QualityCode.Bad_Unsupported);
                } else {
                    QualifiedValue value = BasicQualifiedValue.fromObject(values.get(i));
                    tags.put(path, value);
                    // One event per listener, however many of its subscriptions match.
                    Map<TagChangeListener, Boolean> notified = new IdentityHashMap<>();
                    for (Subscription subscription : subscriptions) {
                        if (matches(subscription.path(), path) && notified.put(subscription.listener(), true) == null) {
                            pending.add(new Delivery(subscription.listener(), new TagChangeEvent(path, value, false)));
                        }
                    }
                    results.add(QualityCode.Good);
                }
            }
        }
        deliverPending();
        return CompletableFuture.completedFuture(results);
    }

    @GuardedBy("lock")
    private QualifiedValue currentValue(BasicTagPath path) {
        if (!providerExists(path.getSource())) {
            return badValue(QualityCode.Bad_NotFound);
        }
        if (path.getParentPath() == null) {
            // The provider's root exists but holds no value.
            return badValue(QualityCode.Bad_Unsupported);
        }
        QualifiedValue value = tags.get(path);
        return value != null ? value : badValue(QualityCode.Bad_NotFound);
    }

    private void deliverPending() {
        synchronized (lock) {
            if (delivering) {
                // The thread already delivering hands these out too.
                return;
            }
            delivering = true;
        }
        while (true) {
            Delivery delivery;
            synchronized (lock) {
                delivery = pending.poll();
                if (delivery == null) {
                    delivering = false;
                    return;
                }
            }
            try {
                delivery.listener().tagChanged(delivery.event());
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "Tag change listener failed for " + delivery.event().getTagPath(), e);
            }
        }
    }

    private static boolean providerExists(String source) {
        return source != null && PROVIDERS.contains(source);
    }

    private static QualifiedValue badValue(QualityCode quality) {
        return new BasicQualifiedValue(null, quality, new Date());
    }

    // Any TagPath, rebuilt from its source and components, so that it can key the map.
    private static BasicTagPath normalize(TagPath path) {
        LinkedList<String> components = new LinkedList<>();
        for (TagPath p = path; p != null && !p.getLastPathComponent().isEmpty(); p = p.getParentPath()) {
            components.addFirst(p.getLastPathComponent());
        }
        return new BasicTagPath(path.getSource(), components);
    }

    private static boolean hasWildcard(TagPath path) {
        return path.toStringFull().contains("*");
    }

    // A "*" in a component of the subscribed path stands for any run of characters in that component.
    private static boolean matches(BasicTagPath subscribed, BasicTagPath tag) {
        TagPath s = subscribed;
        TagPath t = tag;
        if (!Objects.equals(s.getSource(), t.getSource())) {
            return false;
        }
        while (s != null && t != null) {
            String pattern = s.getLastPathComponent();
            String name = t.getLastPathComponent();
            boolean same = pattern.contains("*")
                ? name.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"))
                : pattern.equals(name);
            if (!same) {
                return false;
            }
            s = s.getParentPath();
            t = t.getParentPath();
        }
        return s == null && t == null;
    }

    private static Object parseValue(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(trimmed);
        }
        try {
            long whole = Long.parseLong(trimmed);
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        } catch (NumberFormatException ignored) {
            // Not a whole number.
        }
        if (DECIMAL.matcher(trimmed).matches()) {
            return Double.parseDouble(trimmed);
        }
        return text;
    }
}
