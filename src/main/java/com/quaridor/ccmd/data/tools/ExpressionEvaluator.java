/*
 * Evaluates a text expression made of literals, context references and arithmetic, comparison,
 * string, date, format and distance operators, and returns the answer as a string. Construction
 * splits the text into tokens on parentheses and the operator table, and caches the list in the
 * session cache under the expression text. evaluate copies those tokens and repeats findOperator
 * then reduceStep. Each round replaces the chosen operator and its operands with one result token,
 * until one token remains. findOperator hands parenthesised groups with no chosen operator to a
 * nested evaluator that shares the context. initialize fills the static operator tables that both
 * splitting and precedence read, so it has to run before evaluators are built.
 */
package com.quaridor.ccmd.data.tools;

import app.data.JsonData;
import app.data.DualCache;
import app.format.CodecUtils;
import app.format.FormatSource;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExpressionEvaluator
{


    /**
     * Order sets rank: operatorPrecedence maps "/" to "*" and "-" to "+", so these give the two
     * arithmetic levels, 0 and 2.
     */
    private static String[] arithmeticOperators = new String[]{"*", "/", "+", "-"};
    /**
     * Named operators are padded with spaces, and reduceStep's switch matches token text exactly,
     * spaces included. Their order here is their rank after the arithmetic and left-unary
     * operators, so comparisons bind before " && ", and " && " binds before " || ".
     */
    private static String[] operatorNames = new String[]{" substr ", " stringcontains ", " daysbetween ", " monthsbetween ", "&", "==", "!=", ">=", "<=", "=", ">", "<", "?", " && ", " || ", " distance_between "};
    /**
     * Combined table of arithmetic, left-unary and named operators, built by loadConstOperators;
     * it stays empty until initialize runs.
     */
    private static String[] constOperators = new String[0];
    /**
     * Operators that take only the operand on their left, such as " count". reduceStep never
     * shifts from them to a following operator, and never consumes the token on their right.
     */
    private static List leftUnaryOperators = new ArrayList<>();
    private String[] parentheses = new String[]{"(", ")"};
    private String[] quotes = new String[]{"'", "\""};
    private String[] signs = new String[]{"+", "-"};

    /**
     * Lookup data for tokens that are not literals; evaluateWithContext swaps it for the length of
     * one call.
     */
    private JsonData context;
    /**
     * Original text, kept for evaluate's empty check and for toString.
     */
    private String expression;
    /**
     * Token list as split, possibly shared with other evaluators through the session cache, so
     * evaluate works on a copy.
     */
    private List tokens;
    /**
     * Per-evaluation copy that reduceStep and evaluateParentheses shrink in place.
     */
    private List workingTokens;

    /**
     * Set by findOperator on each scan, -1 when absent, and read by reduceStep to strip a pair of
     * parentheses that enclose exactly the reduced step.
     */
    private int openIndex;
    private int closeIndex;
    private int currentIndex;

    /**
     * Tokens are split at once; the context stays null unless evaluateWithContext supplies one.
     */
    public ExpressionEvaluator(String value)
    {
        setExpression(value, null);
    }

    public ExpressionEvaluator(String value, JsonData context)
    {
        setExpression(value, context);
    }

    /**
     * Reduces one step and writes its single result over the token range it used. That step is the
     * operator at currentIndex with its neighbouring operands, or the whole token list when
     * findOperator found no operator. Operands are resolved, expanded when they hold template
     * markers, and read as date, number and boolean, so each case can pick the reading it needs.
     * Comparisons try dates, then numbers, then strings.
     */
    private void reduceStep()
    {
        String lastToken = "";
        String nextToken = "";
        // Placeholder quoted question mark, returned by the default case and by comparisons or
        // substr that cannot give a value; format operators overwrite it with their answer.
        String second = "'?'";
        String result = "";

        int step_index = 0, step_end = 0;
        String operator;
        boolean left_unary;
        boolean right_unary;
        boolean unary;
        double firstValue, secondValue;
        boolean firstBoolean, secondBoolean, is_numeric;
        Date firstDate, secondDate;

        // currentIndex is -1 when the scan found no operator.
        if (currentIndex != -1)
        {
            if (currentIndex > 0)
            {
                lastToken = (String) workingTokens.get(currentIndex - 1);
            }

            operator = ((String) workingTokens.get(currentIndex)).toLowerCase();
            if (currentIndex < workingTokens.size() - 1)
            {
                nextToken = (String) workingTokens.get(currentIndex + 1);
            }

            left_unary = isOperatorToken(lastToken);
            right_unary = isOperatorToken(nextToken);
            // an operator followed by another operator: the following one is applied first as a prefix
            if (right_unary && !leftUnaryOperators.contains(operator))
            {
                right_unary = false;
                left_unary = true;
                // For tokens 2, *, -, 3 the "*" is chosen first, but its right neighbour is "-".
                // So "-" is reduced instead, with "*" as its left token, which makes it unary and
                // leaves 2, *, -3 for the next round.
                currentIndex = currentIndex + 1;
                operator = ((String) workingTokens.get(currentIndex)).toLowerCase();
                if (currentIndex < workingTokens.size() - 1)
                {
                    nextToken = (String) workingTokens.get(currentIndex + 1);
                }

                if (currentIndex > 0)
                {
                    lastToken = (String) workingTokens.get(currentIndex - 1);
                }
            }
            // Unary when the left neighbour is an operator or parenthesis, or there is none, and
            // the right neighbour is an operand. For tokens (, -, 3, ) the "-" sees "(" on its
            // left and negates 3.
            unary = (left_unary || lastToken.equals("")) && !right_unary;
            String firstOperand = resolveToken(lastToken);
            String secondOperand = resolveToken(nextToken);
            // Operands holding the "|~" marker are expanded as templates before any parsing.
            if (firstOperand.contains("|~"))
            {
                firstOperand = TemplateUtils.expandTemplate(firstOperand);
            }
            if (secondOperand.contains("|~"))
            {
                secondOperand = TemplateUtils.expandTemplate(secondOperand);
            }
            // Every reading is taken once, up front, so each case below can use whichever one it
            // needs.
            firstDate = FormatSource.parseDate(firstOperand, null);
            secondDate = FormatSource.parseDate(secondOperand, null);
            firstValue = TemplateUtils.toDouble(firstOperand, 0);
            secondValue = TemplateUtils.toDouble(secondOperand, 0);
            firstBoolean = TemplateUtils.toBoolean(firstOperand, false);
            secondBoolean = TemplateUtils.toBoolean(secondOperand, false);
            // A unary operator has no left operand, so only the right one has to be numeric for a
            // numeric comparison.
            is_numeric = ((TemplateUtils.isNumeric(firstOperand) || unary) && TemplateUtils.isNumeric(secondOperand));
            boolean dates = ((firstDate != null) && (secondDate != null));

            // Format operators name a FormatSource as " format_<name>" or " is_format_<name>",
            // with or without a trailing space. Both sides are lowercased, so the name matches
            // regardless of case.
            if (operator.contains("format_"))
            {
                FormatSource a_format = null;
                String format_name = "";
                for (FormatSource c : (List<FormatSource>) FormatSource.getAll())
                {
                    if (operator.equals(" format_" + c.getName().toLowerCase() + " ") || operator.equals(" format_" + c.getName().toLowerCase()))
                    {
                        format_name = c.getName();
                        break;
                    }
                    if (operator.equals(" is_format_" + c.getName().toLowerCase() + " ") || operator.equals(" is_format_" + c.getName().toLowerCase()))
                    {
                        format_name = c.getName();
                        break;
                    }
                }
                // With no matching format the operand passes through unchanged; with an empty
                // operand the placeholder stays.
                if (!TextUtils.isEmpty(firstOperand))
                {
                    if (!TextUtils.isEmpty(format_name))
                    {
                        a_format = new FormatSource(format_name);
                        StringBuilder b = new StringBuilder();
                        b.append("'");
                        b.append(a_format.format(firstOperand));
                        b.append("'");
                        second = b.toString();
                    }
                    else
                    {
                        second = firstOperand;
                    }
                }
                // Once the operand is non-empty and the format is found, the answer is whether the
                // format accepts the operand.
                if (operator.contains("is_format_") && a_format != null)
                {
                    if (a_format.validateValue(firstOperand, false).length() > 0)
                    {
                        second = "false";
                    }
                    else
                    {
                        second = "true";
                    }
                }
            }
            try
            {
                // Format operators have no case of their own and reach default, which returns the
                // value built above.
                switch (operator)
                {
                    case "+":
                    {
                        if (unary)
                        {
                            result = TemplateUtils.formatDouble(secondValue);
                        }
                        else
                        {
                            result = TemplateUtils.formatDouble(firstValue + secondValue);
                        }
                        break;
                    }
                    case "-":
                    {
                        if (unary)
                        {
                            result = TemplateUtils.formatDouble(-secondValue);
                        }
                        else
                        {
                            result = TemplateUtils.formatDouble(firstValue - secondValue);
                        }
                        break;
                    }
                    case "*":

                        result = TemplateUtils.formatDouble(firstValue * secondValue);
                        break;

                    case "/":

                        // Double division by zero gives infinity or NaN rather than throwing, so
                        // the catch below never sees it.
                        result = TemplateUtils.formatDouble(firstValue / secondValue);
                        break;

                    case "&":
                        // Joins the resolved operand texts and wraps the joined text in single
                        // quotes.
                        StringBuilder dst = new StringBuilder();
                        dst.append("'");
                        dst.append(firstOperand);
                        dst.append(secondOperand);
                        dst.append("'");
                        result = dst.toString();
                        break;

                    case " && ":
                        result = TemplateUtils.booleanToString((firstBoolean && secondBoolean));
                        break;
                    case " || ":
                        result = TemplateUtils.booleanToString((firstBoolean || secondBoolean));
                        break;

                    case "=":
                    case "==":
                        // Compares as numbers when both sides parse, so "1.0" = "1" is true;
                        // otherwise uses exact string equality.
                        if (is_numeric)
                        {
                            result = TemplateUtils.booleanToString((firstValue == secondValue));
                        }
                        else
                        {
                            result = TemplateUtils.booleanToString(firstOperand.equals(secondOperand));
                        }
                        break;
                    case "!=":
                        if (is_numeric)
                        {
                            result = TemplateUtils.booleanToString((firstValue != secondValue));
                        }
                        else
                        {
                            result = TemplateUtils.booleanToString(!firstOperand.equals(secondOperand));
                        }
                        break;
                    case ">":
                        // Dates win over numbers. When neither applies and a side is empty, the
                        // placeholder is returned instead of comparing. Otherwise the strings
                        // compare lexicographically by compareTo.
                        if (dates)
                        {
                            result = TemplateUtils.booleanToString(firstDate.after(secondDate));
                        }
                        else if (is_numeric)
                        {
                            result = TemplateUtils.booleanToString((firstValue > secondValue));
                        }
                        else if (TextUtils.isEmpty(firstOperand) || TextUtils.isEmpty(secondOperand))
                        {
                            result = second;
                        }
                        else
                        {
                            result = TemplateUtils.booleanToString((firstOperand.compareTo(secondOperand) > 0));
                        }
                        break;
                    // ">=" and "<=" check dates first as well, like the strict comparisons.
                    case ">=":
                        if (dates)
                        {
                            result = TemplateUtils.booleanToString(!firstDate.before(secondDate));
                        }
                        else if (is_numeric)
                        {
                            result = TemplateUtils.booleanToString((firstValue >= secondValue));
                        }
                        else if (TextUtils.isEmpty(firstOperand) || TextUtils.isEmpty(secondOperand))
                        {
                            result = second;
                        }
                        else
                        {
                            result = TemplateUtils.booleanToString((firstOperand.compareTo(secondOperand) >= 0));
                        }
                        break;
                    case "<":
                        if (dates)
                        {
                            result = TemplateUtils.booleanToString(firstDate.before(secondDate));
                        }
                        else if (is_numeric)
                        {
                            result = TemplateUtils.booleanToString((firstValue < secondValue));
                        }
                        else if (TextUtils.isEmpty(firstOperand) || TextUtils.isEmpty(secondOperand))
                        {
                            result = second;
                        }
                        else
                        {
                            result = TemplateUtils.booleanToString((firstOperand.compareTo(secondOperand) < 0));
                        }
                        break;
                    case "<=":
                        if (dates)
                        {
                            result = TemplateUtils.booleanToString(!firstDate.after(secondDate));
                        }
                        else if (is_numeric)
                        {
                            result = TemplateUtils.booleanToString((firstValue <= secondValue));
                        }
                        else if (TextUtils.isEmpty(firstOperand) || TextUtils.isEmpty(secondOperand))
                        {
                            result = second;
                        }
                        else
                        {
                            result = TemplateUtils.booleanToString((firstOperand.compareTo(secondOperand) <= 0));
                        }
                        break;
                    // "?" is substring containment, the same test as " stringcontains ".
                    case "?":
                        result = TemplateUtils.booleanToString(firstOperand.contains(secondOperand));
                        break;
                    // Uses differenceInUnits with "d"; without two dates the result stays an empty
                    // string.
                    case " daysbetween ":
                        if ((firstDate != null) && (secondDate != null))
                        {
                            StringBuilder daysbetween = new StringBuilder();
                            daysbetween.append("");
                            daysbetween.append(TemplateUtils.differenceInUnits("d", firstDate, secondDate));

                            result = daysbetween.toString();
                        }
                        break;
                    case " monthsbetween ":
                        if ((firstDate != null) && (secondDate != null))
                        {
                            StringBuilder monthsbetween = new StringBuilder();
                            monthsbetween.append("");
                            monthsbetween.append(TemplateUtils.differenceInUnits("mo", firstDate, secondDate));

                            result = monthsbetween.toString();
                        }
                        break;
                    case " substr ":
                        // parseRange turns the range text into start and end indices against the
                        // operand's length. -99999 marks an index it did not give, and in that
                        // case the placeholder is returned.
                        JsonData lVal = TemplateUtils.parseRange(firstOperand.length(), secondOperand);
                        int beginIndex = lVal.getIntOrDefault("start_index", -99999);
                        int endIndex = lVal.getIntOrDefault("end_index", -99999);
                        if ((beginIndex != -99999) && (endIndex != -99999))
                        {
                            StringBuilder substr = new StringBuilder();
                            substr.append("'");
                            substr.append(firstOperand.substring(beginIndex, endIndex));
                            substr.append("'");
                            second = substr.toString();
                        }
                        result = second;
                        break;
                    // Left-unary: the length of the operand on its left, as an integer string.
                    case " stringlength ":
                    case " stringlength":
                        if (firstOperand != null)
                        {
                            result = TemplateUtils.integerToString(firstOperand.length());
                        }
                        else
                        {
                            result = second;
                        }
                        break;
                    case " count ":
                    case " count":
                        if (firstOperand != null)
                        {
                            // Text containing "{" is parsed as JSON and counted by size; anything
                            // else passes through as it is.
                            if (firstOperand.contains("{"))
                            {
                                StringBuilder count_aggr = new StringBuilder();
                                count_aggr.append("");
                                count_aggr.append(new JsonData(firstOperand).size());

                                result = count_aggr.toString();
                            }
                            else
                            {
                                result = firstOperand;
                            }
                        }
                        else
                        {
                            result = second;
                        }
                        break;
                    case " stringcontains ":
                        result = TemplateUtils.booleanToString(firstOperand.contains(secondOperand));
                        break;
                    // Both operands are JSON objects with latitude and longitude fields; the
                    // result is CodecUtils.distanceMeters written as plain number text.
                    case " distance_between ":
                    {
                        JsonData obj1 = new JsonData(firstOperand);
                        JsonData obj2 = new JsonData(secondOperand);
                        double lat1 = Double.parseDouble(obj1.getStringOrEmpty("latitude"));
                        double lon1 = Double.parseDouble(obj1.getStringOrEmpty("longitude"));
                        double lat2 = Double.parseDouble(obj2.getStringOrEmpty("latitude"));
                        double lon2 = Double.parseDouble(obj2.getStringOrEmpty("longitude"));

                        StringBuilder distance = new StringBuilder();
                        distance.append("");
                        distance.append(CodecUtils.distanceMeters(lat1, lon1, lat2, lon2));

                        result = distance.toString();
                        break;
                    }
                    default:
                        result = second;
                        break;
                }
            }
            catch (Exception ex)
            {
                // Any exception, such as an unreadable coordinate or a bad substring range,
                // becomes the result as its message.
                result = ex.getMessage();
            }
            // By default the range is left operand, operator, right operand. A unary operator
            // starts the range at itself, and a left-unary one ends it at itself.
            step_index = currentIndex - 1;
            step_end = currentIndex + 1;
            if (unary)
            {
                step_index = currentIndex;
            }
            if (leftUnaryOperators.contains(operator))
            {
                step_end = step_end - 1;
            }
            // If the step fills a parenthesised group exactly, the brackets go too. For (, 1, +,
            // 2, ) the range 1..3 widens to 0..4, and the list becomes the single result 3.
            if ((openIndex > -1) && ((step_index - 1) == openIndex) && (((step_end + 1) == closeIndex)))
            {
                step_index = step_index - 1;
                step_end = step_end + 1;
            }
        }
        else
        {
            // With no operator, a single token is the answer; several tokens are resolved, joined
            // and quoted as one string.
            if ((workingTokens.size() == 1))
            {
                result = (String) workingTokens.get(0);
            }
            else
            {
                for (Object expr : workingTokens)
                {
                    StringBuilder expr_aggr = new StringBuilder();
                    expr_aggr.append(result);
                    expr_aggr.append(resolveToken((String) expr));

                    result = expr_aggr.toString();
                }
                StringBuilder expr_aggr = new StringBuilder();
                expr_aggr.append("'");
                expr_aggr.append(result);
                expr_aggr.append("'");

                result = expr_aggr.toString();
            }
            // step_index is still 0, so the whole list collapses into the result.
            step_end = (workingTokens.size() - 1);
        }
        replaceRange(step_index, step_end, result);
    }

    /**
     * Literal tokens are normalised. Anything else is looked up in the context through
     * evaluateText, and an empty token resolves to an empty string.
     */
    private String resolveToken(String token)
    {
        if (TemplateUtils.isLiteral(token) == true)
        {
            return TemplateUtils.normalizeValue(token);
        }
        else
        {
            return evaluateSimple(token);
        }
    }

    /**
     * Called by findOperator when the group has no chosen operator; the group, brackets included,
     * is replaced by the nested evaluation's result.
     */
    private void evaluateParentheses(int openIndex, int closeIndex)
    {
        String evalExpr = "";
        for (int i = (openIndex + 1); i < closeIndex; i++)
        {
            StringBuilder _evalExpr = new StringBuilder();
            _evalExpr.append(evalExpr);
            _evalExpr.append((String) workingTokens.get(i));
            evalExpr = _evalExpr.toString();
        }
        // The nested evaluator gets this context. The group's tokens are joined without separators
        // and split again.
        ExpressionEvaluator ee = new ExpressionEvaluator(evalExpr, this.context);
        String result = ee.evaluate();
        replaceRange(openIndex, closeIndex, result);
    }


    // loads the operator tables from the session cache, building them when missing
    public static void initialize()
    {
        // leftUnaryOperators must load first, because loadConstOperators copies it into the
        // combined table.
        loadLeftUnaryOperators();
        loadConstOperators();
    }

    /**
     * Splits on the parentheses plus constOperators as they stand at construction time. The token
     * list is cached under the expression text and reused by any later evaluator with the same
     * text.
     */
    private void setExpression(String value, JsonData context)
    {
        expression = value;
        this.context = context;
        String[] select_tokens = new String[constOperators.length + parentheses.length];
        System.arraycopy(parentheses, 0, select_tokens, 0, parentheses.length);
        System.arraycopy(constOperators, 0, select_tokens, parentheses.length, constOperators.length);
        tokens = (List) DualCache.Companion.getInstance().getCached("session", value);
        // An empty cached list counts as missing, so the text is split again.
        if ((tokens == null) || (tokens.size() == 0))
        {
            tokens = TemplateUtils.splitTokens(value, null, select_tokens, quotes, true);
            DualCache.Companion.getInstance().put("session", value, tokens);
        }
    }

    /**
     * Uses a non-empty cached table when there is one. Otherwise it builds arithmetic, then
     * left-unary, then named operators, the order that operatorPrecedence turns into rank, and
     * caches the table.
     */
    private static void loadConstOperators()
    {
        constOperators = (String[]) DualCache.Companion.getInstance().getCached("session", "constOperators");
        if ((constOperators == null) || (constOperators.length == 0))
        {
            if (constOperators == null)
            {
                constOperators = new String[0];
            }
            String[] leftUnaryArray = (String[]) leftUnaryOperators.toArray(new String[leftUnaryOperators.size()]);
            List<String> operators = new ArrayList<>();
            Collections.addAll(operators, arithmeticOperators);
            Collections.addAll(operators, leftUnaryArray);
            Collections.addAll(operators, operatorNames);

            constOperators = operators.toArray(new String[operators.size()]);
            DualCache.Companion.getInstance().put("session", "constOperators", constOperators);
        }
    }

    /**
     * When none is cached, the list gets stringlength and count, each with and without a trailing
     * space. Then it gets four lowercased forms per FormatSource: " format_<name>" and "
     * is_format_<name>", each with and without a trailing space. The list is cached under its own
     * key.
     */
    private static void loadLeftUnaryOperators()
    {
        leftUnaryOperators = (List) DualCache.Companion.getInstance().getCached("session", "LeftUnaryOperators");
        if ((leftUnaryOperators == null) || (leftUnaryOperators.size() == 0))
        {
            if (leftUnaryOperators == null)
            {
                leftUnaryOperators = new ArrayList<>();
            }
            leftUnaryOperators.clear();

            leftUnaryOperators.add(" stringlength ");
            leftUnaryOperators.add(" stringlength");
            leftUnaryOperators.add(" count ");
            leftUnaryOperators.add(" count");

            for (FormatSource c : (List<FormatSource>) FormatSource.getAll())
            {
                String format_operator = "FORMAT_" + c.getName();
                format_operator = format_operator.toLowerCase();
                leftUnaryOperators.add(" " + format_operator + " ");
                leftUnaryOperators.add(" " + format_operator);
                leftUnaryOperators.add(" is_" + format_operator + " ");
                leftUnaryOperators.add(" is_" + format_operator);
            }
            DualCache.Companion.getInstance().put("session", "LeftUnaryOperators", leftUnaryOperators);
        }
    }

    /**
     * Trims the token and tests it against the operators and parentheses, then tests it again
     * padded with one space on each side, so "&&" matches the padded " && ". Parentheses count as
     * operators, which makes an operator right after "(" unary.
     */
    private boolean isOperatorToken(String token)
    {
        String padded;
        boolean model;
        token = token.trim();
        model = TemplateUtils.containsItem(constOperators, token);
        if (!model)
        {
            model = TemplateUtils.containsItem(parentheses, token);
        }
        padded = " " + token + " ";
        model = model || (TemplateUtils.containsItem(constOperators, padded) || TemplateUtils.containsItem(parentheses, padded));
        return model;
    }

    /**
     * Removes indices toIndex down to fromIndex + 1, working from the end so earlier indices keep
     * their place, then writes value at fromIndex. An index past the end collapses the list to a
     * lone "?", and an index equal to the size is skipped.
     */
    private void replaceRange(int fromIndex, int toIndex, String value)
    {
        if (fromIndex < toIndex)
        {
            for (int i = toIndex; i > fromIndex; i--)
            {
                if (i > workingTokens.size())
                {
                    workingTokens.clear();
                    workingTokens.add("?");
                    return;
                }
                else
                {
                    if (i <= workingTokens.size() - 1)
                    {
                        workingTokens.remove(i);
                    }
                }
            }
        }
        workingTokens.set(fromIndex, value);
    }

    /**
     * Resolves a non-literal token, with an empty string as the fallback when the token itself is
     * empty.
     */
    private String evaluateSimple(String expr)
    {
        return evaluateText(expr, "");
    }

    /**
     * An empty expression counts as true. Otherwise rounds run until one token is left, and that
     * token is resolved, so a lone reference or literal still comes back as its value.
     */
    public String evaluate()
    {
        if (expression.equals(""))
        {
            return "true";
        }
        else
        {
            // A fresh copy, so reductions never change the cached token list.
            workingTokens = new ArrayList<>(tokens);

            String result = null;

            do
            {
                findOperator();
                reduceStep();

            }
            while (workingTokens.size() != 1);
            result = (String) workingTokens.get(0);
            return resolveToken(result);
        }
    }

    /**
     * Swaps the context only for this call and puts the old one back afterwards; nested evaluators
     * for parentheses receive the swapped context too.
     */
    public String evaluateWithContext(JsonData context)
    {
        JsonData temp = this.context;
        this.context = context;

        String result = evaluate();

        this.context = temp;

        return result;
    }

    /**
     * Reads the evaluation result with TemplateUtils.toBoolean, passing false as its fallback.
     */
    public boolean evaluateBoolean()
    {
        return TemplateUtils.toBoolean(evaluate(), false);
    }

    /**
     * Returns value_if_undefined for an empty value; otherwise resolves the value with
     * TemplateUtils.resolveValue against the current context.
     */
    public String evaluateText(String value, String value_if_undefined)
    {
        // An empty value, such as the missing operand of a unary operator, has nothing to look up.
        if (TextUtils.isEmpty(value))
        {
            return value_if_undefined;
        }
        return TemplateUtils.resolveValue(value, context);
    }

    /**
     * Precedence is the operator's position in constOperators, "/" taking that of "*" and "-" that
     * of "+", and lower binds first: "*" and "/", then "+" and "-", then the left-unary operators,
     * then operatorNames in order; equal ranks go left to right. A token that is not an
     * operator gives -1. In "1 + 2 * 3", "*" (0) beats "+" (2), so 2 * 3 becomes 6 before 1 + 6 is
     * taken.
     */
    public int operatorPrecedence(String symbol)
    {
        return (TemplateUtils.indexOfItem(constOperators, symbol.equals("/") ? "*" : symbol.equals("-") ? "+" : symbol));
    }

    /**
     * Scans left to right for the operator with the lowest rank, and the strict less-than keeps
     * the leftmost of equal rank. A "(" records openIndex and clears the chosen operator, and the
     * first ")" after it ends the scan. If no operator was chosen after that "(", the group goes
     * to evaluateParentheses and the scan repeats. Otherwise currentIndex, openIndex and
     * closeIndex are left for reduceStep.
     */
    public void findOperator()
    {
        // scan again after each operator-free parenthesised group has been reduced
        while (true)
        {
            openIndex = -1;
            currentIndex = -1;
            closeIndex = -1;

            int lowestPrecedenceIndex = 999;
            String operatorAtIndex;
            int op_index;
            for (int i = 0; i < workingTokens.size(); i++)
            {
                operatorAtIndex = (String) workingTokens.get(i);
                op_index = operatorPrecedence(operatorAtIndex);
                if ((op_index > -1) && (op_index < lowestPrecedenceIndex))
                {
                    lowestPrecedenceIndex = op_index;
                    currentIndex = i;
                    continue;
                }
                if (operatorAtIndex.equals(parentheses[0]))
                {
                    openIndex = i;
                    currentIndex = -1;
                }
                else if (operatorAtIndex.equals((parentheses[1])) && (openIndex > -1))
                {
                    closeIndex = i;
                    break;
                }
            }

            // Take 1, *, (, 2, +, 3, ): the "+" does not outrank the "*" seen before, so no
            // operator is chosen inside. The group therefore becomes 5 first, and 1 * 5 follows.
            if ((currentIndex == -1) && (openIndex > -1) && (closeIndex > -1))
            {
                evaluateParentheses(openIndex, closeIndex);
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Shows the expression text wrapped in parentheses.
     */
    @Override
    public String toString()
    {
        StringBuilder expr_aggr = new StringBuilder();

        expr_aggr.append("(");
        expr_aggr.append(expression);
        expr_aggr.append(")");

        return expr_aggr.toString();
    }
}
