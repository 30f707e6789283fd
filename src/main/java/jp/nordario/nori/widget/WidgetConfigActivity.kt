/*
 * Settings screen opened for a widget through ACTION_APPWIDGET_CONFIGURE. It first sets
 * RESULT_CANCELED. It finishes at once when there is no widget id or no options to choose from.
 * Otherwise it shows a single-choice list of config options and a bookmarks/history radio pair.
 * Pressing OK saves the chosen option id and history flag through WidgetStorage. It then rebuilds
 * that widget with updateWidget and returns RESULT_OK.
 */
package jp.nordario.nori.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup

import jp.nordario.nori.R

class WidgetConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        val resultIntent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Setting CANCELED first means backing out or finishing early reports an aborted setup to
        // the widget host.
        setResult(RESULT_CANCELED, resultIntent)

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val config = WidgetStorage.readConfig(this)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // With no options there is nothing to pick, so the widget is built from the config as is
        // and accepted.
        if (config.options.isEmpty()) {
            BookmarkWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId, config)
            setResult(RESULT_OK, resultIntent)
            finish()
            return
        }

        title = config.title ?: getString(R.string.widget_settings_title)

        // Converts 16 dp to pixels; at density 2.75 this is 44 px, and padding / 2 gives 22 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_SINGLE
        }

        list.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_single_choice,
            config.options.map { it.label },
        )

        val selectedOption = WidgetStorage.selectedOption(this, config, appWidgetId)
        // indexOfFirst returns -1 when no option matches the saved one, and coercion turns that
        // into the first row.
        val selectedIndex = config.options.indexOfFirst { it.id == selectedOption?.id }
            .coerceAtLeast(0)
        list.setItemChecked(selectedIndex, true)

        val bookmarksButton = RadioButton(this).apply {
            id = R.id.widget_mode_bookmarks
            text = config.bookmarksLabel ?: getString(R.string.widget_bookmarks)
        }
        val historyButton = RadioButton(this).apply {
            id = R.id.widget_mode_history
            text = config.historyLabel ?: getString(R.string.widget_history)
        }
        val groupMode = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            setPadding(padding, padding / 2, padding, 0)
            addView(bookmarksButton)
            addView(
                historyButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = padding },
            )
            // Pre-selects the mode saved for this widget, defaulting to the bookmarks button when
            // history is not stored as shown.
            check(if (WidgetStorage.showsHistory(this@WidgetConfigActivity, appWidgetId)) historyButton.id else bookmarksButton.id)
        }

        val submit = Button(this).apply {
            setText(android.R.string.ok)
            setOnClickListener {
                // checkedItemPosition is -1 when nothing is checked, so it is clamped into range.
                // The early return above keeps options non-empty, so lastIndex is at least 0 and
                // coerceIn has a valid range.
                val selectedPosition = list.checkedItemPosition.coerceIn(0, config.options.lastIndex)
                WidgetStorage.saveOption(this@WidgetConfigActivity, appWidgetId, config.options[selectedPosition].id)
                WidgetStorage.saveShowsHistory(this@WidgetConfigActivity, appWidgetId, groupMode.checkedRadioButtonId == historyButton.id)
                BookmarkWidgetProvider.updateWidget(this@WidgetConfigActivity, appWidgetManager, appWidgetId, config)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 lets the list fill the space left after the radio group
            // and button.
            addView(list, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ))
            addView(groupMode)
            addView(submit, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                setMargins(padding, padding / 2, padding, padding / 2)
            })
        }

        setContentView(container)
    }
}
