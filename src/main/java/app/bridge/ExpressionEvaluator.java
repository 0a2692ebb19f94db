/*
 * Implements IEvaluator. String evaluation expands templates with TemplateUtils, and boolean
 * evaluation builds the app's ExpressionEvaluator and calls evaluateBoolean. Each kind has a
 * second form that takes a map, which is wrapped as JsonData for use as data. A null map becomes
 * an empty JsonData. A null template result fails the Kotlin null check with an exception.
 */
package app.bridge;

import com.quaridor.ccmd.data.tools.TemplateUtils;

import com.pdi.common.evaluator.IEvaluator;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ExpressionEvaluator implements IEvaluator {
    @Override
    public String evaluate(String expression) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        String strExpandTemplate = TemplateUtils.expandTemplate(expression);
        Intrinsics.checkNotNullExpressionValue(strExpandTemplate, "parseExpression(...)");
        return strExpandTemplate;
    }

    @Override
    public boolean evaluateToBool(String expression) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        return new com.quaridor.ccmd.data.tools.ExpressionEvaluator(expression).evaluateBoolean();
    }

    @Override
    public String evaluate(String expression, Map map) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        String strExpandTemplateWith = TemplateUtils.expandTemplateWith(expression, JsonMapConverter.toJsonWrapper(map));
        Intrinsics.checkNotNullExpressionValue(strExpandTemplateWith, "parseExpression(...)");
        return strExpandTemplateWith;
    }

    @Override
    public boolean evaluateToBool(String expression, Map map) {
        Intrinsics.checkNotNullParameter(expression, "expression");
        return new com.quaridor.ccmd.data.tools.ExpressionEvaluator(expression, JsonMapConverter.toJsonWrapper(map)).evaluateBoolean();
    }
}
