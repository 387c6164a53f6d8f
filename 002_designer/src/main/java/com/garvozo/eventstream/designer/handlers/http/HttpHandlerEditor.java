/*
 * Swing form for an HTTP handler's settings: request type, URL, headers, body, two timeouts and a
 * cookies flag. The constructor builds the expression widgets from the context's function factory,
 * lays them out, then fills the type list. initialize copies a parsed HttpHandlerConfig into the
 * widgets. getConfig reads every widget back into a new HttpHandlerConfig and serializes it to
 * JSON, so the two methods move the same seven values in opposite directions. When initialize gets
 * a null config, the widgets keep their defaults.
 */
package com.garvozo.eventstream.designer.handlers.http;

import com.garvozo.eventstream.config.handler.HttpHandlerConfig;
import com.garvozo.eventstream.designer.api.EventStreamContext;
import com.garvozo.eventstream.designer.api.handler.HandlerEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.expressions.ExpressionValue;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.expression.ExpressionTable;
import com.garvozo.ignition.designer.gui.expression.ExpressionTableOperationPanel;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextArea;
import com.garvozo.ignition.designer.gui.expression.expressionvalue.ExpressionValueTextField;
import com.garvozo.ignition.designer.util.UIUtils;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class HttpHandlerEditor extends HandlerEditor {

    private final ExpressionValueTextField urlComponent;
    /**
     * Each row is an HttpHandlerConfig.Header; the converter built in createHeaderTable maps
     * between rows and their key and value cells.
     */
    private final ExpressionTable<HttpHandlerConfig.Header> headersComponent;
    private final JComboBox<HttpHandlerConfig.Type> typeComponent =
        new JComboBox<>();
    private final JCheckBox cookiesEnabledComponent =
        new JCheckBox(BundleUtil.i18n(
            "EventStream.Handlers.Http.CookiesEnabled"
        ));
    /**
     * Starts at 60 and allows 0 to Short.MAX_VALUE (32767) in steps of 5. The model holds Integer
     * values, which the casts in getConfig rely on.
     */
    private final JSpinner connectTimeoutComponent = new JSpinner(
        new SpinnerNumberModel(60, 0, Short.MAX_VALUE, 5)
    );
    /**
     * Same default, range and step as the connect timeout spinner.
     */
    private final JSpinner socketTimeoutComponent = new JSpinner(
        new SpinnerNumberModel(60, 0, Short.MAX_VALUE, 5)
    );
    private final ExpressionValueTextArea bodyComponent;

    public HttpHandlerEditor(EventStreamContext context) {
        FunctionFactory functionFactory = context.functionFactory();
        urlComponent = new ExpressionValueTextField(functionFactory);
        bodyComponent = new ExpressionValueTextArea(functionFactory);
        headersComponent = createHeaderTable(functionFactory);

        // The URL, body and headers fields must be assigned before initializeUI, since it adds
        // them to panels. bind then fills and preselects the type list.
        initializeUI();
        bind();
    }

    private void initializeUI() {
        // The two labels fill the first row and the URL field and type box the second, because of
        // the plain wrap over two columns. The URL column grows, and a 16px gap separates it from
        // the type column.
        JPanel urlAndTypePanel = new JPanel(
            new MigLayout(
                "ins 0, gapy 4, wrap",
                "[grow, fill]16[]",
                "[][]"
            )
        );

        urlAndTypePanel.add(
            new JLabel(
                BundleUtil.i18n("EventStream.Handlers.Http.URL")
            )
        );
        urlAndTypePanel.add(
            new JLabel(
                BundleUtil.i18n("EventStream.Handlers.Http.Type")
            )
        );
        urlAndTypePanel.add(urlComponent);
        urlAndTypePanel.add(typeComponent);

        JPanel headersPanel = new JPanel(
            new MigLayout(
                "ins 0, gapx 0, fill, wrap 2",
                "[fill, grow][fill]",
                "[fill, grow]"
            )
        );
        // The table scrolls, and its height stays between 44 and 124 pixels with 124 preferred.
        // The operation panel for the same table takes the second column.
        headersPanel.add(
            new JScrollPane(headersComponent),
            "height 44:124:124"
        );
        headersPanel.add(new ExpressionTableOperationPanel(headersComponent));

        // There are three columns, and the first two are 100px wide for the spinners. The socket
        // label's wrap ends the label row after two cells, so the checkbox lands in the third
        // column of the spinner row, aligned to its bottom.
        JPanel timeoutPanel = new JPanel(
            new MigLayout(
                "ins 0, gapy 4, gapx 16, wrap 3",
                "[100, fill][100, fill][]",
                ""
            )
        );
        timeoutPanel.add(
            new JLabel(
                BundleUtil.i18n(
                    "EventStream.Handlers.Http.ConnectTimeout"
                )
            )
        );
        timeoutPanel.add(
            new JLabel(
                BundleUtil.i18n(
                    "EventStream.Handlers.Http.SocketTimeout"
                )
            ), "wrap"
        );
        timeoutPanel.add(connectTimeoutComponent);
        timeoutPanel.add(socketTimeoutComponent);
        timeoutPanel.add(cookiesEnabledComponent, "ay bottom");

        // Every child spans both columns, so each takes a full row. The wrap 4 after each section
        // label shrinks the gap below it to 4px instead of the 8px row gap.
        setLayout(
            new MigLayout(
                "ins 0, gapy 8, fillx, wrap 2",
                "[fill, grow][]",
                ""
            )
        );
        add(urlAndTypePanel, "span 2");
        add(
            new JLabel(
                BundleUtil.i18n("EventStream.Handlers.Http.Headers")
            ), "span 2, wrap 4"
        );
        add(headersPanel, "span 2");
        add(
            new JLabel(
                BundleUtil.i18n("EventStream.Handlers.Http.Body")
            ), "span 2, wrap 4"
        );
        add(bodyComponent, "span 2, height 44:124:124");
        add(timeoutPanel, "span 2");

        UIUtils.adjustSizeForAllComponents(this);
    }

    /**
     * This runs from the constructor; HEADER_KEY_SUGGESTIONS is already filled by then because
     * static initializers run before any instance is created. The combo is editable, so it
     * suggests common header names but still accepts any typed key.
     */
    private ExpressionTable<HttpHandlerConfig.Header> createHeaderTable(FunctionFactory functionFactory) {
        JComboBox<String> headerSuggestions = new JComboBox<>(HEADER_KEY_SUGGESTIONS);
        headerSuggestions.setEditable(true);

        return new ExpressionTable<>(
            new ExpressionTable.ExpressionTableConverter<>() {

                @Override
                public Object getKey(HttpHandlerConfig.Header httpHeader) {
                    return httpHeader.key();
                }

                @Override
                public Object getValue(HttpHandlerConfig.Header httpHeader) {
                    // The cell shows the raw data of the header's expression value rather than the
                    // ExpressionValue object.
                    return httpHeader.value().data();
                }

                @Override
                public HttpHandlerConfig.Header create(Object key, Object value) {
                    // Null cells become empty strings, and the value is always wrapped as an
                    // expression field. For example, key "Accept" with a null value gives
                    // Header("Accept", expressionField("")).
                    String keyString = key == null ? "" : key.toString();
                    String valueString = value == null ? "" : value.toString();

                    return new HttpHandlerConfig.Header(
                        keyString,
                        ExpressionValue.expressionField(valueString)
                    );
                }
            },
            functionFactory, headerSuggestions
        );
    }

    /**
     * Adds every Type constant in declaration order and preselects PUT, which remains the choice
     * for a new handler whose config is null.
     */
    private void bind() {
        for (HttpHandlerConfig.Type t : HttpHandlerConfig.Type.values()) {
            typeComponent.addItem(t);
        }

        typeComponent.setSelectedItem(HttpHandlerConfig.Type.PUT);
    }

    @Override
    public void initialize(EventStreamContext context, JsonObject config) {
        // A null config leaves every widget at its default: PUT, cookies unchecked, 60 in both
        // spinners and empty URL and body.
        if (config == null) {
            return;
        }
        HttpHandlerConfig httpConfig = HttpHandlerConfig.fromJson(config);
        typeComponent.setSelectedItem(httpConfig.type());
        cookiesEnabledComponent.setSelected(httpConfig.cookiesEnabled());
        connectTimeoutComponent.setValue(httpConfig.connectTimeoutMs());
        socketTimeoutComponent.setValue(httpConfig.socketTimeoutMs());
        urlComponent.setExpressionValue(httpConfig.url());
        headersComponent.setContent(httpConfig.headers());
        bodyComponent.setExpressionValue(httpConfig.body());
    }

    @Override
    public JsonObject getConfig() {
        // The casts assume the combo holds only Type values and the spinners hold Integer values,
        // as set up in bind and the field initializers.
        HttpHandlerConfig.Type type = (HttpHandlerConfig.Type) typeComponent.getSelectedItem();
        boolean cookiesEnabled = cookiesEnabledComponent.isSelected();
        int connectTimeout = (Integer) connectTimeoutComponent.getValue();
        int socketTimeout = (Integer) socketTimeoutComponent.getValue();
        ExpressionValue url = urlComponent.getExpressionValue();
        List<HttpHandlerConfig.Header> headers = getHeaderList();
        ExpressionValue body = bodyComponent.getExpressionValue();

        return new HttpHandlerConfig(
            type,
            cookiesEnabled,
            connectTimeout,
            socketTimeout,
            url,
            headers,
            body
        ).toJson();
    }

    /**
     * Returns the table's current rows as Header values.
     */
    private List<HttpHandlerConfig.Header> getHeaderList() {
        return headersComponent.getItems();
    }

    @Override
    public void dispose() {
        // Detaches all child components from this panel.
        removeAll();
    }

    /**
     * Seeds the header key dropdown only; the combo is editable, so keys are not limited to this
     * list.
     */
    private static final String[] HEADER_KEY_SUGGESTIONS = new String[]{
        "Accept",
        "Accept-Charset",
        "Accept-Datetime",
        "Accept-Encoding",
        "Accept-Language",
        "Access-Control-Request-Headers",
        "Access-Control-Request-Method",
        "Authorization",
        "Cache-Control",
        "Connection",
        "Content-Length",
        "Content-MD5",
        "Content-Type",
        "Cookie",
        "Date",
        "Forwarded",
        "From",
        "Host",
        "If-Match",
        "If-Modified-Since",
        "If-None-Match",
        "If-Range",
        "If-Unmodified-Since",
        "Max-Forwards",
        "Origin",
        "Pragma",
        "Proxy-Authorization",
        "Range",
        "Referer",
        "TE",
        "User-Agent",
        "Upgrade",
        "Via",
        "Warning"
    };
}
