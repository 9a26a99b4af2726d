package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class TablePrinter {

    /**
     * Pretty prints the provided data in a tabular format.
     * <p>
     * Cell values that exceed their cell widths are wrapped onto further rows.
     *
     * @param cells The values of the cells of the table.
     * @param cellWidths Width of each cell. <i>This value is equal to the max number of characters a cell will display.</i>
     * @param headerLineFillChar A char which will be used to fill the border lines.
     * @param borderChar A char which will be used to display the borders around table.
     * @param separatorChar A char which will be used to display the separation of cells within the table.
     * @param bordersOnTop Whether to display the borders around top of the table.
     * @param bordersOnBottom Whether to display the borders around bottom of the table.
     *
     * @return The table formatted as a string, if requirements of arguments are met.
     * @throws java.lang.IllegalArgumentException If any arguments will break the layout of the table.
     */

    public static String formatTable(String[] cells, int[] cellWidths,
                            char headerLineFillChar, char borderChar, char separatorChar,
                            boolean bordersOnTop, boolean bordersOnBottom) throws IllegalArgumentException
    {
        if (cells.length != cellWidths.length) {
            throw new IllegalArgumentException(
                    "Couldn't print row:\n"
                            + "Number of cell values is not equal to number to cell widths.\n"
                            + "Number of cell values: " + cells.length
                            + ", number of cell widths: " + cellWidths.length + "."
            );
        }

        StringBuilder result = new StringBuilder();
        List<String[]> splittedData = wrapCells(cells, cellWidths);

        String lineSeparator = createSeparator(cellWidths, headerLineFillChar, separatorChar, separatorChar);

        if (bordersOnTop) {
            result.append(lineSeparator).append('\n');
        }
        for (String[] cell : splittedData) {
            result.append(formatRow(cell, cellWidths, borderChar, borderChar)).append('\n');
        }
        if (bordersOnBottom) {
            result.append(lineSeparator).append("\n");
        }

        return result.toString();
    }



    /**
     * Wraps the values of cells into separate rows if they exceed the width of the column.
     *
     * @param cells The values of the cells of the table.
     * @param cellWidths Width of each cell. <i>This value is equal to the max number of characters a cell will display.</i>
     * @return The wrapped values of cell and the structure of them so they fit into the columns.
     * @throws java.lang.IllegalArgumentException If any arguments will break the layout of the table.
     */
    public static List<String[]> wrapCells(String[] cells, int[] cellWidths) throws IllegalArgumentException {
        if (cells.length != cellWidths.length) {
            throw new IllegalArgumentException(
                    "Couldn't wrap cell values:\n"
                            + "Number of cell values is not equal to number to cell widths.\n"
                            + "Number of cell values: " + cells.length
                            + ", number of cell widths: " + cellWidths.length + "."
            );
        }
        List<String[]> splitted = new ArrayList<String[]>();

        for (int cellIndex = 0; cellIndex < cells.length; cellIndex++) {
            String wrapped = WordUtils.wrap(cells[cellIndex], cellWidths[cellIndex], "\n", true);
            String[] wrappedSplitted = wrapped.split("\n");
            for (int lineIndex = 0; lineIndex < wrappedSplitted.length; lineIndex++) {
                if (splitted.size() < lineIndex + 1) {
                    String[] line = new String[cells.length];
                    Arrays.fill(line, "");
                    splitted.add(line);
                }
                splitted.get(lineIndex)[cellIndex] = wrappedSplitted[lineIndex];
            }
        }
        return splitted;
    }

    /**
     * Creates a cell separator for each cell depending on the width of the cells.
     *
     * @param cellWidths Width of each cell. <i>This value is equal to the max number of characters a cell will display.</i>
     * @param sepFillChar A char used to fill all parts of the layout.
     * @param crossChar A char used to display the cross between cells.
     * @param bordersChar A char used to display borders.
     * @return Created line.
     */
    public static String createSeparator(int[] cellWidths, char sepFillChar,
                                          char crossChar, char bordersChar)
    {
        String[] lineContents = new String[cellWidths.length];

        for (int i = 0; i < lineContents.length; i++) {
            lineContents[i] = StringUtils.repeat(sepFillChar, cellWidths[i]);
        }

        String line = formatRow(lineContents, cellWidths, crossChar, bordersChar);
        return line.replace(' ', sepFillChar);
    }

    /**
     * Creates a row. The table is auto-formatted to fill the required width.
     *
     * @param lineContents Content of each cell of this row.
     * @param cellWidths Width of each cell. <i>This value is equal to the max number of characters a cell will display.</i>
     * @param borderChar A char used to display the borders around the cells.
     * @param edgesChar A char used to display the edges (left and right) of the row.
     * @return Created row.
     * @throws java.lang.IllegalArgumentException If any arguments will break the layout of the table, including cell values that exceed their cell widths.
     */
    public static String formatRow(String[] lineContents, int[] cellWidths, char borderChar, char edgesChar)
            throws IllegalArgumentException
    {
        if (lineContents.length != cellWidths.length) {
            throw new IllegalArgumentException(
                    "Couldn't print line:\n" + "Number of cell values isn't equal to number to cell widths.\n"
                            + "Number of cell values: " + lineContents.length + ", number of cell widths: " + cellWidths.length + "."
            );
        }
        StringBuilder line = new StringBuilder();

        line.append(edgesChar);
        for (int i =  0; i < lineContents.length; i++) {
            String cellValue = lineContents[i];
            int cellWidth = cellWidths[i];

            if (cellValue.length() > cellWidths[i]) {

                String ordinalNumber = ordinal(i + 1);

                throw new IllegalArgumentException(
                        "Couldn't print line:\n"
                                + "Length of " + ordinalNumber + " cell's value is greater than " + ordinalNumber + " cell's width."
                                + "Length of " + ordinalNumber + " cell's value: " + lineContents[i].length()
                                + ", " + ordinalNumber + " cell's width: " + cellWidths[i]
                );
            }
            line.append(' ').append(StringUtils.rightPad(cellValue, cellWidth)).append(' ');
            if (i != lineContents.length - 1) {
                line.append(borderChar);
            }
        }
        line.append(edgesChar);
        return line.toString();
    }

    /**
     * Convert number to an ordinal value: (1st, 2nd, 3rd, etc.)
     *
     * @param number Any number.
     * @return Ordinal value of the number as a String.
     */
    static String ordinal(int number) {
        String numberString = Integer.toString(number);
        String absValue = String.valueOf(Math.abs(number));
        int length = absValue.length();

        if (length > 1 && (Character.digit(absValue.charAt(length - 2), 10) == 1)) {
            // Element is 10th to 19th - ordinal is with "th".
            return numberString + "th";
        }
        switch (Integer.valueOf(absValue.substring(length - 1, length))) {
            case 1:
                return numberString + "st";
            case 2:
                return numberString + "nd";
            case 3:
                return numberString + "rd";
            default:
                return numberString + "th";
        }
    }
}
