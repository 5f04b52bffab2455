/*
 * Rebuilds XML as a W3C DOM tree by replaying pull-parser events. Start tags become elements
 * appended under the current parent, end tags move back up, and non-blank text becomes the current
 * element's content. fetch asks the injectable TaskFactory for a task, which downloads the URL off
 * the main thread, parses it with this loader and reports either the document or a numbered
 * failure to the ParseCallback. Tests can swap defaultFactory or pass their own factory to the
 * constructor.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.lorlevik.fluctsdk.shared.logevent.LorlevikAsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds a DOM Document from XML read by a pull parser; fetch downloads and parses on a
 * LorlevikAsyncTask.
 */
public class XmlDocumentLoader {
    @VisibleForTesting
    static public class XmlFetchTask extends LorlevikAsyncTask<String, Void, Document> {
        private final ParseCallback callback;
        private final XmlDocumentLoader loader;
        /**
         * Holds the throwable caught in doInBackground so that onCancelled can classify it.
         */
        private Throwable error;

        XmlFetchTask(XmlDocumentLoader loader, ParseCallback callback) {
            super(Feature.XML_PARSE_URL);

            this.loader = loader;
            this.callback = callback;
        }

        @Override
        @WorkerThread
        protected Document doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                // Only the first parameter is used as the URL.
                conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // Connect and read each get 2000 ms; a stalled server therefore ends in
                // SocketTimeoutException, reported as reason 1.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setInstanceFollowRedirects(true);
                conn.connect();
                return loader.parseStream(conn.getInputStream());
            } catch (Throwable e) {
                error = e;
                cancel(true);
                return null;
            } finally {
                // conn stays null if the URL or openConnection fails. Disconnecting runs only
                // after parseStream has consumed the response.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        @MainThread
        protected void onPreExecute() {

        }

        @Override
        @WorkerThread
        protected void onPostExecute(Document document) {
            callback.parsedSuccessfully(document);
        }

        @Override
        @MainThread
        protected void onCancelled() {
            // 1: timeout, 2: malformed XML, 3: any other failure
            int reason;
            // For example, a malformed URL falls through to reason 3.
            if (error instanceof SocketTimeoutException) {
                reason = 1;
            } else if (error instanceof XmlPullParserException) {
                reason = 2;
            } else {
                reason = 3;
            }
            callback.failedToParse(reason, error);
        }
    }

    public interface ParseCallback {
        void failedToParse(int reason, Throwable error);

        void parsedSuccessfully(Document document);
    }

    public interface TaskFactory {
        @NonNull
        XmlFetchTask create(@NonNull XmlDocumentLoader xmlDocumentLoader, @NonNull ParseCallback parseCallback);
    }

    @NonNull
    public static TaskFactory defaultFactory = new TaskFactory() {
        @Override
        @NonNull
        public XmlFetchTask create(@NonNull XmlDocumentLoader loader, @NonNull ParseCallback callback) {
            return new XmlFetchTask(loader, callback);
        }
    };

    @NonNull
    private final TaskFactory factory;

    public XmlDocumentLoader(@NonNull TaskFactory factory) {
        this.factory = factory;
    }

    public void fetch(String url, ParseCallback callback) {
        // A new task is created per call, and the URL is its only parameter.
        factory.create(this, callback).execute(url);
    }

    public Document parseString(String contents) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParser pullParser = newPullParser();
        pullParser.setInput(new StringReader(contents));
        return parseDocument(pullParser);
    }

    public Document parseStream(InputStream contents) throws XmlPullParserException, ParserConfigurationException, IOException {
        // The stream is decoded as UTF-8 unless parseStreamWithEncoding is used with another
        // encoding.
        return parseStreamWithEncoding(contents, "UTF-8");
    }

    public Document parseStreamWithEncoding(InputStream contents, String encoding) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParser pullParser = newPullParser();
        pullParser.setInput(contents, encoding);
        return parseDocument(pullParser);
    }

    @NonNull
    @VisibleForTesting
    public static XmlPullParser newPullParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName and getAttributeName return local names, so <a:Ad> becomes
        // an element named Ad.
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    public Document parseDocument(XmlPullParser parser) throws ParserConfigurationException, IOException, XmlPullParserException {
        Element current;
        // The tree starts from an empty document, which serves as the first parent.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Node parent = document;
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.END_DOCUMENT:
                    // Adjacent text nodes are merged before the document is returned.
                    document.normalizeDocument();
                    return document;
                case XmlPullParser.START_TAG:
                    // createElement takes the local name with no namespace, and attributes are
                    // copied by local name only.
                    current = document.createElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        current.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    parent.appendChild(current);
                    parent = current;
                    break;
                case XmlPullParser.END_TAG:
                    // Moves the insertion point back to the enclosing node so that following
                    // siblings attach at the right level.
                    parent = parent.getParentNode();
                    break;
                case XmlPullParser.TEXT:
                    // next() also reports CDATA sections as TEXT. Trimming drops the
                    // whitespace-only text that appears between tags.
                    String text = parser.getText().trim();
                    if (text.length() > 0) {
                        parent.setTextContent(text);
                    }
                    break;
                default:
                    // Any other event, such as START_DOCUMENT, adds nothing to the tree.
                    break;
            }
        }
    }
}
