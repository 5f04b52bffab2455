/*
 * Turns a token list into a tree of statement and expression nodes by recursive descent.
 * parseStatement dispatches on the first token's text and hands expressions to parseConditional.
 * That method descends through logical, comparison, additive, multiplicative, postfix and primary
 * levels, each calling the next tighter level for its operands. All methods share the cursor
 * position: they advance it through consume and step it back by one when a token they read belongs
 * to a looser rule. Built nodes pass through static caches, so structurally equal nodes are shared
 * by every Parser instance.
 */
package ad.bridge;

import android.util.Pair;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Parser {

    static {
        StringFog.decrypt("", "");
    }

    /**
     * Keyword texts that parseStatement and parsePrimary compare against token text.
     * BLOCK_OPEN_TOKEN serves both as a statement block opener and as the start of a map literal
     * in parsePrimary.
     */
    public static final String IF_TOKEN = StringFog.decrypt("", "");

    public static final String ELSE_TOKEN = StringFog.decrypt("", "");

    public static final String FOR_TOKEN = StringFog.decrypt("", "");

    public static final String WHILE_TOKEN = StringFog.decrypt("", "");

    public static final String RETURN_TOKEN = StringFog.decrypt("", "");

    public static final String BREAK_TOKEN = StringFog.decrypt("", "");

    public static final String CONTINUE_TOKEN = StringFog.decrypt("", "");

    public static final String BLOCK_OPEN_TOKEN = StringFog.decrypt("", "");

    public static final String TRY_TOKEN = StringFog.decrypt("", "");

    public static final String CATCH_TOKEN = StringFog.decrypt("", "");

    public static final String NULL_TOKEN = StringFog.decrypt("", "");

    public static final String SUPER_TOKEN = StringFog.decrypt("", "");

    public static final String VAR_TOKEN = StringFog.decrypt("", "");

    /**
     * Maps each expression to the first equal instance seen, so lookups depend on the node
     * classes' equals and hashCode. The map is static, so it is shared across parsers, and nothing
     * here removes entries.
     */
    public static final HashMap expressionCache = new HashMap<>();

    /**
     * Same canonical-instance map as expressionCache, but for statements and blocks.
     */
    public static final HashMap nodeCache = new HashMap<>();
    /**
     * Index of the next token to read. consume advances it, peek leaves it alone, and the parse
     * rules decrement it to put back a token they read but cannot use.
     */
    public int position = 0;
    /**
     * Not a character offset: parseBlock adds one per statement and one for each closing token.
     * ParseException receives it as the error location.
     */
    public int column = 0;
    /**
     * Current block nesting level. It is a byte, so a 128th nested level would wrap to a negative
     * number.
     */
    public byte depth = 0;

    /**
     * Reads one key/value entry: a STRING token as the key, then a fixed separator token, then a
     * full conditional expression as the value. Any other first token fails with a ParseException
     * that includes the offending token.
     */
    public static Pair parsePair(Parser parser, List tokens) {
        Token token = parser.consume(tokens);
        if (token.type != TokenType.STRING) {
            throw new ParseException(parser.column, StringFog.decrypt("", "") + token, null);
        }
        String key = token.text;
        parser.expectToken(parser.consume(tokens), StringFog.decrypt("", ""), key, StringFog.decrypt("", ""));
        return new Pair<>(key, parser.parseConditional(tokens));
    }

    /**
     * Builds the message text from a fixed prefix, the expected text and the context. The context
     * is added only when non-null, and the hint goes through SuffixFormatter only when non-null,
     * so null arguments add nothing.
     */
    public static String formatError(String expected, String found, Object context, String hint) {
        String contextText = context != null ? StringFog.decrypt("", "") + context : "";
        return ArgFormatter.append("", "",
                new StringBuilder().append(StringFog.decrypt("", "")).append(expected).append(contextText),
                found).append(hint != null ? SuffixFormatter.format("", "", new StringBuilder(), hint) : "").toString();
    }

    // Returns the cached statement equal to the given one, caching it if none exists yet.
    public static Statement internNode(Statement node) {
        Statement existing = (Statement) nodeCache.get(node);
        if(existing == null) {
            nodeCache.put(node, node);
            return node;
        } else {
            return existing;
        }
    }

    // Returns the cached expression equal to the given one, caching it if none exists yet.
    public static Expression internExpression(Expression expr) {
        Expression existing = (Expression) expressionCache.get(expr);
        if(existing == null) {
            expressionCache.put(expr, expr);
            return expr;
        } else {
            return existing;
        }
    }

    /**
     * Returns null instead of throwing past the end, so callers that may reach the end check
     * position against the size first. A failure of the list access itself is rethrown as a
     * ParseException.
     */
    public final Token peek(List tokens) {
        try {
            return this.position < tokens.size() ? (Token)tokens.get(this.position) : null;
        } catch (Exception ex) {
            throw new ParseException(this.column, StringFog.decrypt("", ""), ex);
        }
    }

    /**
     * Loops so that binary operators associate to the left: a subtraction chain of a, b and c
     * becomes Subtract(Subtract(a, b), c). The increment and decrement operators end the loop at
     * once and cast the left side to Identifier, so they only apply to a bare name.
     */
    public final Expression parseAdditive(List tokens) {
        Expression left = this.parseMultiplicative(tokens);
        while(this.position < tokens.size()) {
            String operator = this.consume(tokens).text;
            if (operator.equals(StringFog.decrypt("", ""))) {
                left = internExpression(new AddExpression(left, this.parseMultiplicative(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                left = internExpression(new SubtractExpression(left, this.parseMultiplicative(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new IncrementExpression((Identifier)left));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new DecrementExpression((Identifier)left));
            } else {
                // The token belongs to a looser rule, so it is put back for the caller.
                --this.position;
                return left;
            }
        }
        return left;
    }

    /**
     * Recurses on the right instead of looping, so both operators share one level and chains nest
     * rightward. a, an operator, b, the other operator, c becomes the first operator's node over a
     * node for b and c.
     */
    public final Expression parseLogical(List tokens) {
        Expression left = this.parseComparison(tokens);
        if(this.position < tokens.size()) {
            String operator = this.consume(tokens).text;
            if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new AndExpression(left, this.parseLogical(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new OrExpression(left, this.parseLogical(tokens)));
            } else {
                --this.position;
                return left;
            }
        } else {
            return left;
        }
    }

    /**
     * Handles member access and indexing after a primary, repeatedly, so a chain like a member,
     * then an index, then another member nests each step around the previous result.
     */
    public final Expression parsePostfix(List tokens) {
        Expression left = this.parsePrimary(tokens);
        while(this.position < tokens.size()) {
            String operator = this.consume(tokens).text;
            if (operator.equals(StringFog.decrypt("", ""))) {
                left = this.parseCall(left, tokens);
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                // The index is a full conditional expression and must be followed by its closing
                // token.
                Expression index = this.parseConditional(tokens);
                this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), index, StringFog.decrypt("", ""));
                Token next = this.consume(tokens);
                // An assignment token right after the closing bracket turns the index into a store
                // whose value is another conditional. Otherwise the token is returned to the list.
                if(next.text.equals(StringFog.decrypt("", ""))) {
                    Expression value = this.parseConditional(tokens);
                    left = internExpression(new IndexAssignExpression(left, index, value));
                } else {
                    this.position--;
                    left = internExpression(new IndexExpression(left, index));
                }
            } else {
                this.position--;
                return left;
            }
        }
        return left;
    }

    /**
     * Same left-associative loop as parseAdditive, one level tighter. Its operands come from
     * parsePostfix, so member access and indexing bind before these operators.
     */
    public final Expression parseMultiplicative(List tokens) {
        Expression left = this.parsePostfix(tokens);
        while(this.position < tokens.size()) {
            String operator = this.consume(tokens).text;
            if (operator.equals(StringFog.decrypt("", ""))) {
                left = internExpression(new MultiplyExpression(left, this.parsePostfix(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                left = internExpression(new DivideExpression(left, this.parsePostfix(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                left = internExpression(new ModuloExpression(left, this.parsePostfix(tokens)));
            } else {
                --this.position;
                return left;
            }
        }
        return left;
    }

    /**
     * Checks the position before peeking because peek returns null at the end. Both branches
     * recurse into parseConditional, so nested conditionals in either branch nest to the right.
     */
    public final Expression parseConditional(List tokens) {
        Expression condition = this.parseLogical(tokens);
        if(this.position < tokens.size() && this.peek(tokens).text.equals(StringFog.decrypt("", ""))) {
            ++this.position;
            Expression trueValue = this.parseConditional(tokens);
            this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), trueValue, StringFog.decrypt("", ""));
            Expression falseValue = this.parseConditional(tokens);
            return internExpression(new ConditionalExpression(condition, trueValue, falseValue));
        } else {
            return condition;
        }
    }

    /**
     * Dispatches on the token type. Identifiers need one token of lookahead to tell a variable, an
     * assignment and a function call apart.
     */
    public final Expression parsePrimary(List tokens) {
        Token token = this.consume(tokens);
        TokenType type = token.type;
        if (type == TokenType.IDENTIFIER) {
            String variable = token.text;
            // The token after a name is always consumed. If it is neither an assignment nor a call
            // opener, the position is stepped back and a plain Identifier is returned.
            String next = this.consume(tokens).text;
            if (next.equals(StringFog.decrypt("", ""))) {
                Identifier identifier = (Identifier) internExpression(new Identifier(variable));
                Expression expression = this.parseConditional(tokens);
                return internExpression(new AssignExpression(identifier, expression));
            }
            if (next.equals(StringFog.decrypt("", ""))) {
                return internExpression(new FunctionCall(variable, this.parseList(tokens, StringFog.decrypt("", ""), new ExpressionElementParser(this))));
            }
            --this.position;
            return internExpression(new Identifier(variable));
        }
        if (type == TokenType.STRING || type == TokenType.INTEGER || type == TokenType.DECIMAL || type == TokenType.BOOLEAN) {
            // Integers try the narrowest type first: 2147483647 stays an IntegerLiteral, while
            // 2147483648 fails Integer.parseInt and becomes a LongLiteral.
            if (type == TokenType.INTEGER) {
                try {
                    Integer value = Integer.parseInt(token.text);
                    return internExpression(new IntegerLiteral(value));
                } catch (Exception x) {
                    try {
                        Long value = Long.parseLong(token.text);
                        return internExpression(new LongLiteral(value));
                    } catch (Exception x2) {
                        // too large for a number literal: kept as a string literal below
                    }
                }
            } else {
                if (type == TokenType.DECIMAL) {
                    Double value = Double.parseDouble(token.text);
                    return internExpression(new DoubleLiteral(value));
                }
                if (type == TokenType.BOOLEAN) {
                    // Boolean.parseBoolean yields true only for the text true in any letter case;
                    // any other text gives false.
                    Boolean value = Boolean.parseBoolean(token.text);
                    return internExpression(new BooleanLiteral(value));
                }
            }
            return internExpression(new StringLiteral(token.text));
        }
        if (type == TokenType.RAW) {
            return internExpression(new RawLiteral(token.text));
        }
        // A keyword other than the null and super keywords yields a null expression to the caller.
        if (type == TokenType.KEYWORD) {
            String keyword = token.text;
            if (keyword.equals(NULL_TOKEN)) {
                synchronized (NullLiteral.class) {}
                return NullLiteral.INSTANCE;
            }
            if (keyword.equals(SUPER_TOKEN)) {
                this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), token, StringFog.decrypt("", ""));
                return this.parseCall(internExpression(new Identifier(SUPER_TOKEN)), tokens);
            }
            return null;
        }
        // fail always throws, so control never reaches the throw that follows.
        if (type != TokenType.PUNCTUATION) {
            this.fail(StringFog.decrypt("", "") + token);
            throw null;
        }
        String symbol = token.text;
        if (symbol.equals(StringFog.decrypt("", ""))) {
            Expression inner = this.parseConditional(tokens);
            Expression expression = internExpression(new ParenthesizedExpression(inner));
            this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), expression, StringFog.decrypt("", ""));
            return expression;
        }
        if (symbol.equals(StringFog.decrypt("", ""))) {
            ArrayList elements = this.parseList(tokens, StringFog.decrypt("", ""), new ExpressionElementParser(this));
            return internExpression(new ArrayLiteral(elements));
        }
        // The pairs are copied into a HashMap, so a key repeated in the literal keeps only its
        // last value.
        if (symbol.equals(BLOCK_OPEN_TOKEN)) {
            HashMap result = new HashMap<>();
            for (Pair pair : (ArrayList<Pair>) this.parseList(tokens, StringFog.decrypt("", ""), new MapEntryElementParser(this))) {
                result.put((String) pair.first, (Expression) pair.second);
            }
            return internExpression(new MapLiteral(result));
        }
        // Only the postfix operand is negated, so the operator binds tighter than any binary
        // operator.
        if (symbol.equals(StringFog.decrypt("", ""))) {
            return internExpression(new NotExpression(this.parsePostfix(tokens)));
        }
        if (symbol.equals(StringFog.decrypt("", ""))) {
            // a negation is parsed as zero minus the operand
            Integer zero = 0;
            Expression left = internExpression(new IntegerLiteral(zero));
            // Because the operand is parsed at postfix level, a negated a followed by a
            // multiplication by b becomes Multiply(Subtract(0, a), b), not a negated product.
            Expression operand = this.parsePostfix(tokens);
            return internExpression(new SubtractExpression(left, operand));
        }
        this.fail(StringFog.decrypt("", "") + token.text);
        throw null;
    }

    /**
     * Consumes the first token and compares its text against each statement form in turn. If none
     * matches, the token is put back and the statement is parsed as an expression followed by a
     * terminator.
     */
    public final Statement parseStatement(ArrayList tokens) {
        String keyword = this.consume(tokens).text;
        if (keyword.equals(StringFog.decrypt("", ""))) {
            return internNode(new ExpressionStatement(null));
        }
        if (keyword.equals(IF_TOKEN)) {
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            Expression condition = this.parseConditional(tokens);
            this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), condition, StringFog.decrypt("", ""));
            Statement thenBranch = this.parseStatement(tokens);
            Statement elseBranch = null;
            // The inner parseStatement looks for else before this check runs, so an else binds to
            // the nearest unmatched if.
            if (this.position < tokens.size() && this.peek(tokens).text.equals(ELSE_TOKEN)) {
                ++this.position;
                elseBranch = this.parseStatement(tokens);
            }
            return internNode(new IfStatement(condition, thenBranch, elseBranch, this.depth));
        }
        if (keyword.equals(FOR_TOKEN)) {
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            String separator = StringFog.decrypt("", "");
            Expression init;
            // The initializer is optional: when the separator comes first it is skipped and init
            // stays null.
            if (!this.peek(tokens).text.equals(separator)) {
                init = this.parseConditional(tokens);
                this.expectToken(this.consume(tokens), separator, init, SuffixFormatter.format("", "", new StringBuilder(), separator));
            } else {
                init = null;
                ++this.position;
            }
            // Unlike the other two clauses, the condition is always parsed, so it cannot be left
            // out.
            Expression condition = this.parseConditional(tokens);
            this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), condition, StringFog.decrypt("", ""));
            String end = StringFog.decrypt("", "");
            Expression update = null;
            // The update is optional in the same way as the initializer. When it is absent, the
            // closing token is skipped and the loop body follows.
            if (!this.peek(tokens).text.equals(end)) {
                update = this.parseConditional(tokens);
                this.expectToken(this.consume(tokens), end, update, SuffixFormatter.format("", "", new StringBuilder(), end));
            } else {
                ++this.position;
            }
            return internNode(new ForStatement(init, condition, update, this.parseStatement(tokens)));
        }
        if (keyword.equals(WHILE_TOKEN)) {
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            Expression condition = this.parseConditional(tokens);
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            return internNode(new WhileStatement(condition, this.parseStatement(tokens)));
        }
        if (keyword.equals(RETURN_TOKEN)) {
            Token next = this.peek(tokens);
            String terminator = StringFog.decrypt("", "");
            Statement statement;
            // A bare return is recognized by peeking, so the terminator is still left for the
            // shared expectToken below.
            if (next.text.equals(terminator)) {
                statement = internNode(new ReturnStatement(null));
            } else {
                statement = internNode(new ReturnStatement(this.parseConditional(tokens)));
            }
            this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), statement, StringFog.decrypt("", ""));
            return statement;
        }
        if (keyword.equals(BREAK_TOKEN)) {
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            return internNode(new BreakStatement());
        }
        if (keyword.equals(CONTINUE_TOKEN)) {
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            return internNode(new ContinueStatement());
        }
        if (keyword.equals(BLOCK_OPEN_TOKEN)) {
            return this.parseBlock(tokens);
        }
        // Expects the form: a block, the catch keyword, an opener, one IDENTIFIER naming the
        // exception, a closer, then the catch block. A non-identifier name fails with both token
        // types in the message.
        if (keyword.equals(TRY_TOKEN)) {
            String blockOpen = BLOCK_OPEN_TOKEN;
            this.expect(tokens, blockOpen, StringFog.decrypt("", ""));
            Block tryBlock = this.parseBlock(tokens);
            this.expect(tokens, CATCH_TOKEN, StringFog.decrypt("", ""));
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            Token nameToken = this.consume(tokens);
            TokenType expectedType = TokenType.IDENTIFIER;
            String hint = StringFog.decrypt("", "");
            if (!nameToken.type.equals(expectedType)) {
                this.fail(formatError(expectedType.toString(), nameToken.type.toString(), tryBlock, hint));
                throw null;
            }
            Identifier exceptionName = (Identifier)internExpression(new Identifier(nameToken.text));
            this.expect(tokens, StringFog.decrypt("", ""), StringFog.decrypt("", ""));
            this.expect(tokens, blockOpen, StringFog.decrypt("", ""));
            Block catchBlock = this.parseBlock(tokens);
            return internNode(new TryStatement(tryBlock, catchBlock, exceptionName));
        }
        if (keyword.equals(VAR_TOKEN)) {
            // Declarations are read as a separated list up to a terminator, with
            // DeclarationElementParser parsing each entry.
            ArrayList declarations = this.parseList(tokens, StringFog.decrypt("", ""), new DeclarationElementParser(this));
            return internNode(new VariableStatement(declarations));
        }

        // Puts back the first token, since it starts the expression.
        --this.position;
        Expression expression = this.parseConditional(tokens);
        this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), expression, StringFog.decrypt("", ""));
        return internNode(new ExpressionStatement(expression));
    }

    /**
     * Recurses on the right, so a chain of three LessThan operands becomes LessThanExpression(a,
     * LessThanExpression(b, c)). All six comparison kinds share one level.
     */
    public final Expression parseComparison(List tokens) {
        Expression left = this.parseAdditive(tokens);
        if(this.position < tokens.size()) {
            String operator = this.consume(tokens).text;
            if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new EqualsExpression(left, this.parseComparison(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new NotEqualsExpression(left, this.parseComparison(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new LessThanExpression(left, this.parseComparison(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new GreaterThanExpression(left, this.parseComparison(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new LessOrEqualExpression(left, this.parseComparison(tokens)));
            } else if (operator.equals(StringFog.decrypt("", ""))) {
                return internExpression(new GreaterOrEqualExpression(left, this.parseComparison(tokens)));
            } else {
                --this.position;
                return left;
            }
        } else {
            return left;
        }
    }

    /**
     * Reads separated elements up to the end token and consumes that token. An end token found
     * immediately gives an empty list. Otherwise the peeked token is put back, and elements are
     * parsed while a separator follows.
     */
    public final ArrayList parseList(List tokens, String end, ElementParser elementParser) {
        ArrayList elements = new ArrayList<>();
        if(!this.consume(tokens).text.equals(end)) {
            --this.position;
            elements.add(elementParser.parse(tokens));
            Token token;
            for(token = this.consume(tokens); token.text.equals(StringFog.decrypt("", "")); token = this.consume(tokens)) {
                elements.add(elementParser.parse(tokens));
            }

            // The loop stops at the first token that is not a separator. That token must be the
            // end token; for a, b then the closer, the list holds two elements and the closer is
            // consumed.
            this.expectToken(token, end, elements, Formatter.build("", "", ArgFormatter.append("", "", new StringBuilder(), end)));
            return elements;
        } else {
            return elements;
        }
    }

    /**
     * Returns the token at the cursor and advances past it. Running off the end and failures of
     * list access both come out as a ParseException carrying the current column.
     */
    public final Token consume(List tokens) {
        try {
            if(this.position >= tokens.size()) {
                throw new ParseException(this.column, StringFog.decrypt("", ""), null);
            }
            return (Token)tokens.get(this.position++);
        } catch (Exception ex) {
            throw new ParseException(this.column, StringFog.decrypt("", ""), ex);
        }
    }

    /**
     * Expects the opening token to be consumed already and reads statements until the closing
     * token is peeked. Depth is raised for the duration, so nested blocks and if statements record
     * their level.
     */
    public final Block parseBlock(ArrayList tokens) {
        ArrayList block = new ArrayList<>();
        // The level is captured after incrementing, so the outermost block gets 1.
        byte scopeNum = ++this.depth;

        Token token;
        for(token = this.peek(tokens); !token.text.equals(StringFog.decrypt("", "")); token = this.peek(tokens)) {
            ++this.column;
            block.add(this.parseStatement(tokens));
        }

        // Steps past the closing token that stopped the loop and restores the nesting level.
        ++this.position;
        ++this.column;
        --this.depth;
        return (Block)internNode(new Block(block, scopeNum));
    }

    /**
     * Called after a member-access token. It requires an IDENTIFIER member name, then checks the
     * next token: an optional type argument list, which must be followed by the call opener, or
     * the opener itself, makes a MethodCall; anything else is put back and gives a PropertyAccess.
     */
    public final Expression parseCall(Expression object, List tokens) {
        Token attributeToken = this.consume(tokens);
        if(attributeToken.type != TokenType.IDENTIFIER) {
            throw new ParseException(this.column, StringFog.decrypt("", "") + attributeToken, null);
        }
        String attributeName = attributeToken.text;
        ArrayList typeParameters = null;
        Token next = this.consume(tokens);
        if (next.text.equals(StringFog.decrypt("", ""))) {
            typeParameters = this.parseList(tokens, StringFog.decrypt("", ""), new TypeArgumentElementParser(this));
            this.expectToken(this.consume(tokens), StringFog.decrypt("", ""), typeParameters, StringFog.decrypt("", ""));
        } else if (!next.text.equals(StringFog.decrypt("", ""))) {
            --this.position;
            return internExpression(new PropertyAccess(object, attributeName));
        }
        ArrayList parameters = this.parseList(tokens, StringFog.decrypt("", ""), new ExpressionElementParser(this));
        return internExpression(new MethodCall(object, attributeName, typeParameters, parameters));
    }

    /**
     * Always throws, using the current column as the location.
     */
    public final void fail(String message) {
        throw new ParseException(this.column, message, null);
    }

    public final void expect(ArrayList tokens, String expected, String hint) {
        this.expectToken(this.consume(tokens), expected, null, hint);
    }

    /**
     * Compares the token text exactly. On a mismatch it formats the expected text and the found
     * token text into one message and throws through fail.
     */
    public final void expectToken(Token token, String expected, Object context, String hint) {
        if(!token.text.equals(expected)) {
            this.fail(formatError(Formatter.build("", "", ArgFormatter.append("", "", new StringBuilder(), expected)),
                    Formatter.build("", "", new StringBuilder().append(StringFog.decrypt("", "")).append(token.text)), context, hint));
            throw null;
        }
    }
}
