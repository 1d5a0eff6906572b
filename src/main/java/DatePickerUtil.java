/*
 * Shows a modal dialog with start and end date and time pickers, and passes the chosen inclusive
 * range to a callback. presentDualRangePicker returns as soon as the dialog opens. Save reads the
 * widgets, disposes the dialog and then calls DualRangePickerHandler.datesSelected, while Cancel
 * disposes it without calling the handler.
 */
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DatePickerUtil
{
    public interface DualRangePickerHandler
    {
        public void datesSelected(Calendar startDate, Calendar endDate);
    }

    public static void presentDualRangePicker(final DualRangePickerHandler drph, Shell theShell)
    {
        ResourceBundle res = Resources.getLocalizedStringsBundle();
        final Shell datePickDialog = new Shell(theShell.getDisplay(), SWT.APPLICATION_MODAL | SWT.CLOSE);
        RowLayout entireWindowLayout = new RowLayout();
        entireWindowLayout.type = SWT.VERTICAL;
        datePickDialog.setLayout(entireWindowLayout);
        Text instructions = new Text(datePickDialog, SWT.LEFT | SWT.WRAP | SWT.READ_ONLY);
        instructions.setText("Select the start and end dates (inclusive) for your message export.");
        instructions.setBackground(datePickDialog.getBackground());
        Composite calendars = new Composite(datePickDialog, 0);
        calendars.setLayout(new RowLayout());
        Composite startComposite = new Composite(calendars, 0);
        startComposite.setLayout(new RowLayout(SWT.VERTICAL));
        Composite endComposite = new Composite(calendars, 0);
        endComposite.setLayout(new RowLayout(SWT.VERTICAL));
        // Set just before the DateTime widgets are created, so they are built with the default
        // locale already in place.
        System.setProperty("swt.datetime.locale", Locale.getDefault().toLanguageTag());
        final DateTime calStart = new DateTime(startComposite, SWT.DATE | SWT.DROP_DOWN);
        final DateTime calEnd = new DateTime(endComposite, SWT.DATE | SWT.DROP_DOWN);
        // The SHORT time pickers show only hours and minutes; the defaults span the whole day,
        // 00:00 to 23:59.
        final DateTime timeStart = new DateTime(startComposite, SWT.TIME | SWT.SHORT);
        timeStart.setTime(0,0,0);
        final DateTime timeEnd = new DateTime(endComposite, SWT.TIME | SWT.SHORT);
        timeEnd.setTime(23,59,59);

        Composite buttons = new Composite(datePickDialog, 0);
        buttons.setLayout(new RowLayout());
        Button doneButton = new Button(buttons, SWT.PUSH);
        doneButton.setText(res.getString("TOOLBAR_SAVE_TEXT"));
        Button cancelButton = new Button(buttons, SWT.PUSH);
        cancelButton.setText(res.getString("CANCEL"));
        buttons.pack();
        cancelButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                datePickDialog.close();
                // Cancel disposes the dialog without calling the handler, so the caller never
                // hears about a cancelled pick.
                datePickDialog.dispose();
            }
        });

        doneButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                Calendar startDate = Calendar.getInstance(Locale.getDefault());
                // DateTime months are zero-based, like Calendar months, so getMonth passes
                // straight through. Seconds are forced to 0 because the picker has no seconds
                // field.
                startDate.set(calStart.getYear(), calStart.getMonth(), calStart.getDay(), timeStart.getHours(), timeStart.getMinutes(), 0);
                Calendar endDate = Calendar.getInstance(Locale.getDefault());
                // Forcing the seconds to 59 makes the end inclusive to the end of its minute; an
                // end time of 23:59 becomes 23:59:59.
                endDate.set(calEnd.getYear(),calEnd.getMonth(),calEnd.getDay(), timeEnd.getHours(), timeEnd.getMinutes(), 59);
                // Every widget value is read before disposal, because reading a disposed widget
                // would throw.
                datePickDialog.close();
                datePickDialog.dispose();
                // The handler runs after the dialog is gone, so it must not use any of its
                // widgets.
                drph.datesSelected(startDate, endDate);
            }
        });
        datePickDialog.pack();
        datePickDialog.open();
    }
}
