/*
 * Keeps the chosen language as an index into a four-entry table of locale, display name and
 * resource path suffix, and stores that index in SharedPreferences. The constructor loads the
 * saved index, or picks one from the system locale, and always applies it. select shows a picker.
 * OK applies the choice only when it differs from the current one, and then reloads the fonts and
 * messages, the billing items and the title script.
 */
package jp.garrerix.shogunfd;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// 多国語対応

public class TLanguage {

	private Lang[] langTable;
	private Avg avg;
	static final int Japanese = 0;
	static final int English = 1;
	static final int Hans = 2;
	static final int Hant = 3;
    private static final String PreferencesName = "Language";
    private static final String KeyLanguage = "language";

    private int selectedLanguage;

    private class Lang {
		private Locale locale;
		private String str;
		private String path;
		Lang(Locale locale, String str, String path) {
			this.locale = locale;
			this.str = str;
			this.path = path;
		}
	}

	TLanguage(Avg avg) {
		langTable = new Lang[]{
				new Lang(new Locale(Locale.JAPANESE.getLanguage(), Locale.JAPAN.getCountry()), "日本語", ""),
				new Lang(new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry()), "English", ".en"),
				new Lang(new Locale(Locale.CHINESE.getLanguage(), Locale.CHINA.getCountry()), "简体中文", ".sc"),
				new Lang(new Locale(Locale.CHINESE.getLanguage(), Locale.TAIWAN.getCountry()), "繁體中文", ".tc"),
				};

		this.avg = avg;
		load();
		// -1 is load's default, meaning no language has been saved yet. Chinese with the Hant
		// script becomes traditional, and any other Chinese becomes simplified. Every language
		// other than Chinese or English falls back to Japanese.
		if (selectedLanguage == -1) {
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			if (language.equals(Locale.CHINESE.getLanguage())) {
				if (locale.getScript().equals("Hant")) {
					selectedLanguage = Hant;
				} else {
					selectedLanguage = Hans;
				}
			} else if (language.equals(Locale.ENGLISH.getLanguage())){
				selectedLanguage = English;
			} else {
				selectedLanguage = Japanese;
			}
		}
		changeLocale();
	}

	void select() {
		String[] list = {langTable[0].str,langTable[1].str,langTable[2].str,langTable[3].str};
		// The lambdas cannot assign a local variable, so this list holds the pending choice. It
		// starts with the current language, so OK with no change does nothing.
		List<Integer> items = new ArrayList<>();
		items.add(selectedLanguage);

		new AlertDialog.Builder(avg)
				.setSingleChoiceItems(list, selectedLanguage, (dialog, which) -> {
					items.clear();
					items.add(which);
				})
				.setPositiveButton("OK", (dialog, which) -> {
					if(!items.isEmpty()) {
						int select = items.get(0);
						if(select != selectedLanguage){
							selectedLanguage = select;
							changeLocale();
							callChangeLanguage();
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.setCancelable(true)
				.create()
				.show();
	}

	public void changeLocale(){
		// selectedLanguage indexes langTable, so it must be between 0 and 3.
		Locale current = langTable[selectedLanguage].locale;
		// デフォルトロケールを設定
		Locale.setDefault( current );
		// Configurationを作成
		Configuration configuration = new Configuration();
		// デフォルトロケールをConfigurationに設定
		configuration.locale = current;
		// ロケールを設定
		avg.getBaseContext().getResources().updateConfiguration(configuration, null);
		// Saving here means that the next start skips locale detection and reuses this choice.
		save();
	}

	private void callChangeLanguage(){
		// The font is loaded first and the message state cleared, then the config and items are
		// reloaded, and the game restarts at the title script.
		avg.loadFont(selectedLanguage);
		avg.tScriptMessage.clear();
		avg.tMessageGamma.loadConfig();
		avg.tBillingItem.changeLanguage();
		avg.tScript.nextScript("title");
		avg.setPhase(45);
	}

	String getPath() {
		// The suffix is empty for Japanese, so Japanese uses the base path.
		return langTable[selectedLanguage].path;
	}

	List<String> getPaths() {
		List<String> paths = new ArrayList<>();
		for (Lang lang : langTable) {
			paths.add(lang.path);
		}
		return paths;
	}

    private void save() {
        SharedPreferences data = avg.getSharedPreferences(PreferencesName, 0);
        SharedPreferences.Editor editor = data.edit();
        editor.putInt(KeyLanguage, selectedLanguage);
        // apply writes to disk in the background, and the new value can be read at once.
        editor.apply();
    }

    private void load() {
        int defaultValue = -1;
        SharedPreferences data = avg.getSharedPreferences(PreferencesName, 0);
    	selectedLanguage = data.getInt(KeyLanguage, defaultValue);
    }

    int getSelectedLanguage() {
		return selectedLanguage;
    }
}
