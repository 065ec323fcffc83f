/*
 * Supplies the ImportEdit for a given LanguageTheme.
 */
package app.completion;

import com.altatix.completion.language.ImportEdit;

public interface EditProvider {
    ImportEdit importOf(LanguageTheme theme);
}
