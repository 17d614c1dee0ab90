/*
 * Shows a statistic's label and the number its JavaScript formula yields when evaluated against a
 * JSON object of statistics. calculate builds a script that declares one variable per statistic,
 * then evals the formula in the WebView. From KitKat on, the result comes back through
 * evaluateJavascript's callback; below KitKat, the page calls the Java object registered as
 * "Evaluation". Either way the result is formatted with the default locale's NumberFormat into
 * statsValue. Only the four-argument constructor sets formula and allStats, both of which
 * calculate needs.
 */
package com.valrenex.gps.calendar.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenex.gps.library.R;

import java.text.NumberFormat;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Panel that displays a statistics label and the value computed from its formula.
 */
public class FormulaView extends LinearLayout {

    /**
     * Inserted verbatim between the double quotes of a JavaScript string literal, which the script
     * then passes to eval.
     */
    private String formula;
    /**
     * Each key becomes a JavaScript variable named after the key with spaces and hyphens removed,
     * e.g. "Final Score Home Team" becomes FinalScoreHomeTeam.
     */
    private JSONObject allStats;

    private TextView statsLabel;
    private TextView statsValue;

    private WebView webView;

    public FormulaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(getContext(), false);
    }

    public FormulaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(getContext(), false);
    }

    public FormulaView(Context context) {
        super(context);
        initUI(getContext(), false);
    }

    public FormulaView(Context context, String formula, JSONObject allStats, boolean indented) {
        super(context);
        this.formula = formula;
        this.allStats = allStats;
        initUI(context, indented);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI(Context context, boolean indented) {
        LayoutInflater.from(context).inflate(R.layout.view_formula, this, true);

        statsLabel = (TextView)findViewById(R.id.statsLabel);
        statsValue = (TextView)findViewById(R.id.statsValue);

        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new EvaluationInterface(), "Evaluation");

        // Indented panels get a left padding equal to the activity's horizontal margin and a gray
        // label.
        if (indented) {
            setPadding(context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 0, 0, 0);
            statsLabel.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    public void setLabel(String label) {
        statsLabel.setText(label);
    }

    public void calculate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateOnKitKatOrAbove();
        }
        else {
            evaluateOnKitKatBelow();
        }
    }

    private void evaluateOnKitKatBelow() {
        // The script reports its result back through the "Evaluation" JavaScript interface
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><style type=\"text/css\"> body.gps { text-align: right; color: #888888; }</style></head>");
        sb.append("<body class=\"gps\"><script>");
        sb.append("var expr = \"").append(formula).append("\";");

        Iterator<String> itr = allStats.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            // optDouble falls back to 0 when the value cannot be read as a number.
            double val = allStats.optDouble(key, 0);
            sb.append("var ").append(key.replaceAll(" ", "").replaceAll("-", "")).append(" = ").append(val).append(';');
        }
        sb.append("var result = eval(expr);");
        // A NaN result is reported as 0; any other result goes through parseFloat first.
        sb.append("if (isNaN(result)) { Evaluation.onEvaluationResult(0); } ");
        sb.append("else { Evaluation.onEvaluationResult(parseFloat(result)); } ");
        sb.append("</script>");
        sb.append("</body></html>");

        // The script runs as the page loads, so loading the data is what triggers the evaluation.
        webView.loadData(sb.toString(), "text/html", "UTF-8");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateOnKitKatOrAbove() {
        StringBuilder script = new StringBuilder();
        script.append("(function() { var expr = \"").append(formula).append("\";");

        Iterator<String> itr = allStats.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            Object val = allStats.opt(key);
            // A key with no value is declared as 0; other values go through optDouble, which also
            // yields 0 for non-numbers.
            if (val == null) {
                script.append("var ").append(key.replaceAll(" ", "").replaceAll("-", "")).append(" = 0;");
            }
            else {
                script.append("var ").append(key.replaceAll(" ", "").replaceAll("-", "")).append(" = ").append(allStats.optDouble(key, 0)).append(';');
            }
        }
        script.append(" return eval(expr); })();");

        webView.loadData("<html><body></body></html>", "text/html", "UTF-8");
        // The callback runs on the UI thread with the result as a JSON string, so statsValue can
        // be set directly; "12.5" parses to 12.5.
        webView.evaluateJavascript(script.toString(), new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                double result = 0;
                try {
                    result = Double.parseDouble(value);
                }
                catch (NumberFormatException e) {
                    // Non-numeric results such as NaN are shown as zero
                }
                // E.g. 1234.5 is shown as "1,234.5" in a US locale.
                statsValue.setText(NumberFormat.getInstance().format(result));
            }

        });
    }

    private class EvaluationInterface {

        /**
         * JavaScript interface methods are called on a WebView background thread, so the text is
         * set through post on the UI thread.
         */
        @JavascriptInterface
        public void onEvaluationResult(final double result) {
            statsValue.post(new Runnable() {

                @Override
                public void run() {
                    statsValue.setText(NumberFormat.getInstance().format(result));
                }

            });
        }
    }

}
