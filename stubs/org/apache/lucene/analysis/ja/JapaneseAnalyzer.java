/*
 * Stand-in for the Lucene 2.x Japanese analyzer that Countstart creates with no arguments, which no
 * served package holds. It hands the text on to the Kuromoji morphological analyzer and emits each
 * word's surface form, leaving out punctuation, symbols and blanks (part of speech 記号).
 */
package org.apache.lucene.analysis.ja;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Iterator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

import com.atilika.kuromoji.ipadic.Token;

public class JapaneseAnalyzer extends Analyzer {

    private static final com.atilika.kuromoji.ipadic.Tokenizer KUROMOJI = new com.atilika.kuromoji.ipadic.Tokenizer();

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new Tokenizer(reader) {
            private final TermAttribute term = (TermAttribute) addAttribute(TermAttribute.class);
            private Iterator<Token> words;

            @Override
            public boolean incrementToken() throws IOException {
                if (words == null) {
                    StringWriter text = new StringWriter();
                    input.transferTo(text);
                    words = KUROMOJI.tokenize(text.toString()).iterator();
                }
                while (words.hasNext()) {
                    Token word = words.next();
                    if (!"記号".equals(word.getPartOfSpeechLevel1()) && !word.getSurface().isBlank()) {
                        clearAttributes();
                        term.setTermBuffer(word.getSurface());
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
