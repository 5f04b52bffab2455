/*
 * Supplies Token objects to a tokenizer and reuses one Token per distinct text while caching is
 * on. The constructor fills the single-character and two-character symbol tables once, and word,
 * identifier, literal and comment tokens are created on demand in their own maps. Each instance
 * reads the static enabled flag once into cacheEnabled, and when it is false every getter builds a
 * fresh Token instead.
 */
package ad.bridge;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class TokenCache {
    public static final String specialTokenA = StringFog.decrypt("", "");
    public static final String specialTokenB = StringFog.decrypt("", "");
    public static final List knownWords = Arrays.asList(
            StringFog.decrypt("", ""),
            StringFog.decrypt("", ""),
            StringFog.decrypt("", ""),
            StringFog.decrypt("", ""),
            StringFog.decrypt("", ""),
            StringFog.decrypt("", ""),
            StringFog.decrypt("", "")
    );
    public static volatile boolean enabled;
    public static volatile TokenCache instance;
    public final Token[] singleCharTokens = new Token[128];
    public final Token[] prefixTokens = new Token[128];
    public final HashMap wordTokens = new HashMap();
    public final HashMap identifierTokens = new HashMap();
    public final HashMap literalTokens = new HashMap();
    public final HashMap commentTokens = new HashMap();
    public final boolean cacheEnabled;

    /**
     * The slot is set to null first, then the old instance's maps are cleared under that
     * instance's lock.
     */
    public static synchronized void resetInstance() {
        TokenCache oldTokens = instance;
        instance = null;
        if (oldTokens != null) {
            oldTokens.clear();
        }
    }

    public TokenCache() {
        // Read once here, so changing enabled later has no effect on this instance.
        this.cacheEnabled = enabled;
        String symbolStr = StringFog.decrypt("", "");
        int i = 0;
        while (i < symbolStr.length()) {
            char sym = symbolStr.charAt(i);
            Token t = new Token(TokenType.SYMBOL, sym + "");
            // The table is indexed by character code, so a symbol character of 128 or above throws
            // ArrayIndexOutOfBoundsException.
            this.singleCharTokens[sym] = t;
            ++i;
        }
        final List<String> prefixes = Arrays.asList(
                StringFog.decrypt("", ""),
                StringFog.decrypt("", ""),
                StringFog.decrypt("", ""),
                StringFog.decrypt("", ""),
                StringFog.decrypt("", ""),
                StringFog.decrypt("", ""),
                StringFog.decrypt("", ""),
                StringFog.decrypt("", "")
        );
        // two-character symbols are indexed by their first character
        for (String prefix : prefixes) {
            Token t = new Token(TokenType.SYMBOL, prefix);
            // If two prefixes share a first character, the later one overwrites the earlier.
            this.prefixTokens[prefix.charAt(0)] = t;
        }
        // Known words start out as KEYWORD entries and two more words as CONSTANT, so the cached
        // path returns those types for them instead of WORD.
        for(Object knownWord : knownWords) {
            wordTokens.put((String)knownWord, new Token(TokenType.KEYWORD, (String)knownWord));
        }
        wordTokens.put(StringFog.decrypt("", ""),
                new Token(TokenType.CONSTANT, StringFog.decrypt("", "")));
        wordTokens.put(StringFog.decrypt("", ""),
                new Token(TokenType.CONSTANT, StringFog.decrypt("", "")));
    }

    public final Token getPrefixToken(char left, char right) {
        if (!this.cacheEnabled)
            return new Token(TokenType.SYMBOL, left + "" + right + "");
        // Only left is used for the lookup, and the result is null when no prefix starts with it.
        return this.prefixTokens[left];
    }

    /**
     * Empties the four maps, including the entries the constructor put in, while the two symbol
     * arrays stay filled.
     */
    public final synchronized void clear() {
        this.wordTokens.clear();
        this.identifierTokens.clear();
        this.literalTokens.clear();
        this.commentTokens.clear();
    }

    public final synchronized Token getWordToken(String value) {
        // The uncached path classifies directly, so a known word becomes KEYWORD and any other
        // text becomes WORD.
        if (!this.cacheEnabled)
            return new Token(specialTokenA.equals(value) ||
                    specialTokenB.equals(value) ? TokenType.CONSTANT
                    : knownWords.contains(value) ? TokenType.KEYWORD
                    : TokenType.WORD, value);
        return this.getOrCreate(this.wordTokens, TokenType.WORD, value);
    }

    public final synchronized Token getIdentifierToken(String value) {
        return this.getOrCreate(this.identifierTokens, TokenType.IDENTIFIER, value);
    }

    public final synchronized Token getCommentToken(String value) {
        return this.getOrCreate(this.commentTokens, TokenType.COMMENT, value);
    }

    public final synchronized Token getLiteralToken(String value) {
        return this.getOrCreate(this.literalTokens, TokenType.LITERAL, value);
    }

    /**
     * Not synchronized itself; the getters that call it hold the instance lock that the HashMaps
     * need. With caching on, two calls with "x" return the same Token, and with caching off they
     * return two distinct Tokens.
     */
    public final Token getOrCreate(HashMap tokens, TokenType type, String str) {
        if (!this.cacheEnabled)
            return new Token(type, str);
        Token result = (Token) tokens.get(str);

        if (result == null) {
            result = new Token(type, str);
            tokens.put(str, result);
        }

        return result;
    }

}
