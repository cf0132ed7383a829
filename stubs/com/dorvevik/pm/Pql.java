// Stand-in for the object database binding: the predicate language of scans (comparisons, &&, ||, !, parentheses).
package com.dorvevik.pm;

import com.dorvevik.db.ObjyRuntimeException;
import java.util.Map;
import java.util.Vector;

final class Pql
{
    interface Node
    {
        boolean matches(Map<String, Object> fields);
    }

    private final String text;
    private int at;

    private Pql(String text)
    {
        this.text = text;
    }

    static Node parse(String predicate)
    {
        if (predicate == null || predicate.trim().length() == 0)
        {
            return fields -> true;
        }
        Pql parser = new Pql(predicate);
        Node node = parser.or();
        parser.skip();
        if (parser.at < parser.text.length())
        {
            throw parser.error("unexpected text");
        }
        return node;
    }

    private ObjyRuntimeException error(String what)
    {
        String message = "PQL: " + what + " at " + at + " in: " + text;
        Vector errors = new Vector();
        errors.add(new ExceptionInfo(2000, 2, message));
        return new ObjyRuntimeException(message, errors);
    }

    private void skip()
    {
        while (at < text.length() && Character.isWhitespace(text.charAt(at)))
        {
            at++;
        }
    }

    private boolean take(String token)
    {
        skip();
        if (text.startsWith(token, at))
        {
            at += token.length();
            return true;
        }
        return false;
    }

    private Node or()
    {
        Node left = and();
        while (take("||"))
        {
            Node a = left, b = and();
            left = fields -> a.matches(fields) || b.matches(fields);
        }
        return left;
    }

    private Node and()
    {
        Node left = not();
        while (take("&&"))
        {
            Node a = left, b = not();
            left = fields -> a.matches(fields) && b.matches(fields);
        }
        return left;
    }

    private Node not()
    {
        skip();
        if (text.startsWith("!", at) && !text.startsWith("!=", at))
        {
            at++;
            Node inner = not();
            return fields -> !inner.matches(fields);
        }
        if (take("("))
        {
            Node inner = or();
            if (!take(")"))
            {
                throw error("missing )");
            }
            return inner;
        }
        return comparison();
    }

    private Node comparison()
    {
        skip();
        int start = at;
        while (at < text.length() && (Character.isJavaIdentifierPart(text.charAt(at)) || text.charAt(at) == '.'))
        {
            at++;
        }
        String name = text.substring(start, at);
        if (name.length() == 0)
        {
            throw error("field name expected");
        }
        String op = null;
        for (String candidate : new String[] {"==", "!=", "<=", ">=", "<", ">"})
        {
            if (take(candidate))
            {
                op = candidate;
                break;
            }
        }
        if (op == null)
        {
            if (name.equals("true") || name.equals("false"))
            {
                boolean constant = name.equals("true");
                return fields -> constant;
            }
            throw error("comparison expected");
        }
        Object literal = literal();
        String operator = op;
        return fields -> compare(fields.get(name), operator, literal);
    }

    private Object literal()
    {
        skip();
        if (at < text.length() && text.charAt(at) == '\'')
        {
            StringBuilder s = new StringBuilder();
            at++;
            while (at < text.length() && text.charAt(at) != '\'')
            {
                char c = text.charAt(at++);
                if (c == '\\' && at < text.length())
                {
                    c = text.charAt(at++);
                }
                s.append(c);
            }
            if (!take("'"))
            {
                throw error("unterminated string");
            }
            return s.toString();
        }
        int start = at;
        while (at < text.length() && "+-.0123456789eEtruefals".indexOf(text.charAt(at)) >= 0)
        {
            at++;
        }
        String word = text.substring(start, at);
        if (word.equals("true") || word.equals("false"))
        {
            return Boolean.valueOf(word);
        }
        try
        {
            return Long.valueOf(word);
        } catch (NumberFormatException e)
        {
            // a point, an exponent or too large for a long: read as a double below
        }
        try
        {
            return Double.valueOf(word);
        } catch (NumberFormatException e)
        {
            throw error("literal expected");
        }
    }

    private static boolean compare(Object value, String op, Object literal)
    {
        if (value == null)
        {
            return op.equals("!=");
        }
        int order;
        if (literal instanceof Long && (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte))
        {
            order = Long.compare(((Number) value).longValue(), (Long) literal);
        } else if (value instanceof Number && literal instanceof Number)
        {
            order = Double.compare(((Number) value).doubleValue(), ((Number) literal).doubleValue());
        } else if (value instanceof Boolean && literal instanceof Boolean || value instanceof String && literal instanceof String)
        {
            order = ((Comparable) value).compareTo(literal);
        } else
        {
            return op.equals("!=");
        }
        switch (op)
        {
        case "==":
            return order == 0;
        case "!=":
            return order != 0;
        case "<":
            return order < 0;
        case "<=":
            return order <= 0;
        case ">":
            return order > 0;
        default:
            return order >= 0;
        }
    }
}
