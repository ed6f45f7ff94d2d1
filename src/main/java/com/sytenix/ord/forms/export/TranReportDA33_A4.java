/*
 * Renders a purchase contract as an A4 PDF. Each data-set row is one line item, and the head row
 * supplies the contract-level fields. initColumns declares the eight item columns. outputTableSum
 * appends content below the item rows: the amount total, the total in Chinese capitals, the
 * numbered contract clauses and a two-column signature block. onEndPage draws the page-number
 * header at the top of every page, plus the contract title and parties on page 1. All of these
 * methods read the same head row through getTemplate().dataSet().head(). onEndPage also resets the
 * document margins after each page, so the constructor's larger top margin only leaves room for
 * the page-1 header.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.DateColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.accounting.utils.MoneyConvertToChinese;
import site.diteng.common.admin.report.AbstractTranReport;

/**
 * Fills the report hooks of AbstractTranReport with the contract's columns, summary block and page
 * header.
 */
public class TranReportDA33_A4 extends AbstractTranReport {

    /**
     * The response is handed to the superclass. The 120 pt top margin keeps the item table clear
     * of the title and party lines that onEndPage draws on page 1.
     */
    public TranReportDA33_A4(HttpServletResponse response) {
        super(response);
        getTemplate().setFileName(Lang.as("采购合同"));
        getTemplate().setMarginTop(120F);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns are added, and every row that outputTableSum builds spans 4 + 4 or 8
        // columns to fill one row. Adding or removing a column here means changing those colspans
        // too. The width arguments add up to 2+12+8+4+5+5+6+8 = 50.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new StringColumn("Desc_", Lang.as("型号"), 12).setAlign("left"));
        template.addColumn(new StringColumn("Spec_", Lang.as("描述"), 8).setAlign("left"));
        template.addColumn(new NumberColumn("Num_", Lang.as("数量（PCS）"), 4));
        template.addColumn(new NumberColumn("OriUP_", "含税单价(元)", 5));
        template.addColumn(new NumberColumn("OriAmount_", "总价(元)", 5));
        template.addColumn(new DateColumn("ReceiveDate_", Lang.as("交货时间"), 6));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is reused for all the total and clause rows, so any alignment, colspan
        // or border change carries over to every later addCell until it is changed again.
        PdfPCell cell = createDataCell();
        // 合计
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        // Sums OriAmount_ over the data-set rows. For example, rows of 100.5 and 20 give 120.5,
        // which "#.##" formats as "120.5".
        sum.addField("OriAmount_");
        sum.run();
        double sumAmount = sum.getDouble("OriAmount_");

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Lang.as is applied to the format pattern itself, so the translated pattern must still
        // hold exactly one %s.
        cell.setPhrase(new Paragraph(String.format(Lang.as(" 合计金额： %s 元"), Utils.formatFloat("#.##",
                sumAmount)), getFont10()));
        // The total and the capitals line each span four of the eight columns, so together they
        // make one row.
        cell.setColspan(4);
        tableBody.addCell(cell);
        // 大写
        String s = MoneyConvertToChinese.convert(sumAmount);
        // The converted text must be non-empty, because substring(0, 1) throws
        // StringIndexOutOfBoundsException on an empty string.
        String n = s.substring(0, 1);
        // When the capitals text starts with 元, 零 is appended to its end.
        if (Lang.as("元").equals(n))
            s = s + Lang.as("零");

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // %% in the format pattern prints a literal percent sign, so the text reads "13%".
        cell.setPhrase(new Paragraph(String.format(" 大写： %s (含13%%增值税)", s), getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(4);
        cell.setPhrase(new Paragraph(String.format(Lang.as("一.备注：%s"),
                getTemplate().dataSet().head().getString("Remark_")), getFont10()));
        // From here on, the shared cell spans the full eight columns, so each clause takes one
        // whole row.
        cell.setColspan(8);
        // Rectangle side flags are bit values, so the sum removes the top, left and right borders
        // together. Only the bottom rule remains between clauses, and that setting persists for
        // all the following clause rows.
        cell.disableBorderSide(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT);
        tableBody.addCell(cell);

        // The clause cells from here down only replace the phrase. They inherit the colspan of 8
        // and the border settings made above.
        cell.setPhrase(new Paragraph("二.交(提)货地点：甲方办公地 收货人信息：示例市示例区示例路1号 王示例 000-0000-0000", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("三.运输方式及到达站(港)和费用负担：顺丰快递至甲方，运费由乙方承担", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("四.保密协议：甲乙双方保证对合作的相关内容保守密码，未经对方同意不得向任何第三方透露。"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("五.质保期限：1年"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("六.验收标准：按双方签订的技术协议或规格书验收"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("七.对供方技术状态控制的要求：若乙方产品技术状态发生变化，则须立即以书面形式通知甲方。如若因乙方通知不及时产生质量问题，乙方须承担全部责任。"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("八.出货文件：需附送货单"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("九.结算方式及期限：票到付款"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("十.合同经双方签字盖章确认后，不接受取消。"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("十一.违约责任：按《合同法》执行，如乙方不能按期交货，每天按合同总额的0.5%支付违约金给甲方，不可抗力因素除外。"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("十二.解决合同纠纷方式：本合同履行中发生争议，双方当事人应及时协商解决，协商不成可申请有关部门进行调解。"
                + "协调不成或调解未达成协议，双方当事人同意由——————仲裁委员会仲裁（双方当事未在本合同中约定仲裁机构，事后未达成书面仲裁协议的，可向甲方所在地人民法院起诉）。"), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Lang.as("十三．其它事项：乙方应建立所生产产品的加工过程及检验记录，并按用户要求保存3年，以便在需要时向用户提供质量追溯。"), getFont10()));
        tableBody.addCell(cell);

        //签字盖章栏

        PdfPCell cell16 = new PdfPCell();
        // The signature block uses fresh cells so that it does not inherit the clause cell's
        // borders. Each pair of four-column cells makes one row: the left cell holds the fixed
        // buyer details and the right cell holds the other party.
        cell16.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell16.setPhrase(new Paragraph(Lang.as("甲方"), getFont10()));
        cell16.setColspan(4);
        cell16.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cell16);
        // The right-hand heading cell drops its bottom border like the left one, so each column
        // reads as one box from its heading down to the tax-number row.
        PdfPCell cell21 = new PdfPCell();
        cell21.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell21.setPhrase(new Paragraph(Lang.as("乙方"), getFont10()));
        cell21.setColspan(4);
        cell21.disableBorderSide(Rectangle.BOTTOM);
        tableBody.addCell(cell21);


        // The middle rows drop both the top and bottom borders, so the box edges only show on the
        // outer sides and at the top and bottom of the block.
        PdfPCell cell31 = new PdfPCell();
        cell31.setHorizontalAlignment(4);
        cell31.setPhrase(new Paragraph(Lang.as("单位名称（章）：示例商贸集团"), getFont10()));
        cell31.setColspan(4);
        cell31.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell31);
        // Takes the other party's name from the head field Name_. The page-1 header in onEndPage
        // prints the same field.
        PdfPCell cell41 = new PdfPCell();
        cell41.setHorizontalAlignment(4);
        cell41.setPhrase(new Paragraph(String.format(Lang.as("单位名称（章）：%s"), getTemplate().dataSet().head()
                .getString("Name_")), getFont10()));
        cell41.setColspan(4);
        cell41.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell41);

        PdfPCell cell51 = new PdfPCell();
        cell51.setHorizontalAlignment(4);
        cell51.setPhrase(new Paragraph(Lang.as("单位地址：示例市示例区示例路1号"), getFont10()));
        cell51.setColspan(4);
        cell51.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell51);
        PdfPCell cell61 = new PdfPCell();
        cell61.setHorizontalAlignment(4);
        // The right-hand address comes from the head field OurAddress_.
        cell61.setPhrase(new Paragraph(String.format(Lang.as("单位地址：%s"), getTemplate().dataSet().head()
                .getString("OurAddress_")), getFont10()));
        cell61.setColspan(4);
        cell61.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell61);

        PdfPCell cell71 = new PdfPCell();
        cell71.setHorizontalAlignment(4);
        // The representative, agent, fax and bank-related rows below leave the right column, and
        // in places both columns, as labels followed by empty space for filling in by hand.
        cell71.setPhrase(new Paragraph(Lang.as("法定代表人："), getFont10()));
        cell71.setColspan(4);
        cell71.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell71);
        PdfPCell cell81 = new PdfPCell();
        cell81.setHorizontalAlignment(4);
        cell81.setPhrase(new Paragraph(Lang.as("法定代表人："), getFont10()));
        cell81.setColspan(4);
        cell81.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell81);

        PdfPCell cell91 = new PdfPCell();
        cell91.setHorizontalAlignment(4);
        cell91.setPhrase(new Paragraph(Lang.as("委托代理人："), getFont10()));
        cell91.setColspan(4);
        cell91.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell91);
        PdfPCell cell101 = new PdfPCell();
        cell101.setHorizontalAlignment(4);
        cell101.setPhrase(new Paragraph(Lang.as("委托代理人："), getFont10()));
        cell101.setColspan(4);
        cell101.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell101);

        PdfPCell cell111 = new PdfPCell();
        cell111.setHorizontalAlignment(4);
        cell111.setPhrase(new Paragraph(Lang.as("电话：000-00000000"), getFont10()));
        cell111.setColspan(4);
        cell111.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell111);
        PdfPCell cell121 = new PdfPCell();
        cell121.setHorizontalAlignment(4);
        cell121.setPhrase(new Paragraph(Lang.as("电话："), getFont10()));
        cell121.setColspan(4);
        cell121.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell121);

        PdfPCell cell131 = new PdfPCell();
        cell131.setHorizontalAlignment(4);
        cell131.setPhrase(new Paragraph(Lang.as("传真："), getFont10()));
        cell131.setColspan(4);
        cell131.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell131);
        PdfPCell cell141 = new PdfPCell();
        cell141.setHorizontalAlignment(4);
        cell141.setPhrase(new Paragraph(Lang.as("传真："), getFont10()));
        cell141.setColspan(4);
        cell141.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell141);

        PdfPCell cell151 = new PdfPCell();
        cell151.setHorizontalAlignment(4);
        cell151.setPhrase(new Paragraph(Lang.as("开户银行：示例银行示例支行"), getFont10()));
        cell151.setColspan(4);
        cell151.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell151);
        PdfPCell cell161 = new PdfPCell();
        cell161.setHorizontalAlignment(4);
        cell161.setPhrase(new Paragraph(Lang.as("开户银行："), getFont10()));
        cell161.setColspan(4);
        cell161.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell161);

        PdfPCell cell171 = new PdfPCell();
        cell171.setHorizontalAlignment(4);
        cell171.setPhrase(new Paragraph(Lang.as("帐号：000000000000"), getFont10()));
        cell171.setColspan(4);
        cell171.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell171);
        PdfPCell cell181 = new PdfPCell();
        cell181.setHorizontalAlignment(4);
        cell181.setPhrase(new Paragraph(Lang.as("帐号："), getFont10()));
        cell181.setColspan(4);
        cell181.disableBorderSide(Rectangle.TOP + Rectangle.BOTTOM);
        tableBody.addCell(cell181);

        PdfPCell cell191 = new PdfPCell();
        cell191.setHorizontalAlignment(4);
        cell191.setPhrase(new Paragraph(Lang.as("税号：000000000000000000"), getFont10()));
        cell191.setColspan(4);
        // The last pair keeps its bottom border and drops only the top one, which closes both
        // boxes of the signature block.
        cell191.disableBorderSide(Rectangle.TOP);
        tableBody.addCell(cell191);
        PdfPCell cell201 = new PdfPCell();
        cell201.setHorizontalAlignment(4);
        cell201.setPhrase(new Paragraph(Lang.as("税号："), getFont10()));
        cell201.setColspan(4);
        cell201.disableBorderSide(Rectangle.TOP);
        tableBody.addCell(cell201);

    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Returns null, so this report builds no separate footer table from the data set.
        return null;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            // The fonts are rebuilt on every page from getChineseFont(). Sizes 8, 11 and 20 serve
            // the page number, the header lines and the title.
            Font f8 = new Font(getChineseFont(), 8, Font.NORMAL);
            Font f11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font f20 = new Font(getChineseFont(), 20, Font.NORMAL);

            // The head row supplies the contract number, the other party's name and the signing
            // date for page 1.
            DataRow head = getTemplate().dataSet().head();

            // Cells are placed into four columns in order. A colspan of 3 plus a single cell, or 2
            // plus 2, or 4, fills each row.
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The table is absolutely positioned rather than added to the document, so it needs an
            // explicit total width: the page width minus the template's left and right margins.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            // Relative column widths of 25:12:14:4 leave the narrow fourth column for the
            // total-page image next to the page-number text.
            table.setWidths(new int[]{25, 12, 14, 4});
            // Only page 1 carries the title, parties, contract number, place and date of signing.
            // Later pages get just the page-number row.
            if (writer.getPageNumber() == 1) {
                PdfPCell getEndCell2 = new PdfPCell();
                getEndCell2.setBorder(Rectangle.UNDEFINED);
                getEndCell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
                getEndCell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // Prints the current page number, for example 第1页  ,. The total count follows in
                // the next cell as an image.
                getEndCell2.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
                getEndCell2.setColspan(3);
                table.addCell(getEndCell2);

                // Wraps the getTotalPage() result with Image.getInstance, which can throw a
                // checked exception. That is one reason for the try block around the method.
                PdfPCell getEndCell3 = new PdfPCell(Image.getInstance(getTotalPage()));
                getEndCell3.setBorder(Rectangle.UNDEFINED);
                getEndCell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                getEndCell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
                table.addCell(getEndCell3);

                PdfPCell getEndCell4 = new PdfPCell();
                getEndCell4.setBorder(Rectangle.UNDEFINED);
                getEndCell4.setColspan(4);
                getEndCell4.setHorizontalAlignment(Element.ALIGN_CENTER);
                getEndCell4.setVerticalAlignment(Element.ALIGN_BOTTOM);
                // The title cell spans all four columns and is centred.
                getEndCell4.setPhrase(new Paragraph(Lang.as("采　购　合　同"), f20));
                table.addCell(getEndCell4);

                PdfPCell getEndCell51 = new PdfPCell();
                getEndCell51.setColspan(2);
                getEndCell51.setBorder(Rectangle.UNDEFINED);
                getEndCell51.setHorizontalAlignment(Element.ALIGN_LEFT);
                getEndCell51.setPhrase(new Paragraph(Lang.as("甲方：示例商贸集团"), f11));
                table.addCell(getEndCell51);

                PdfPCell getEndCell61 = new PdfPCell();
                getEndCell61.setColspan(2);
                getEndCell61.setBorder(Rectangle.UNDEFINED);
                getEndCell61.setPhrase(new Paragraph(String.format(Lang.as("合同编号：%s"),
                        head.getString("ManageNo_")), f11));
                table.addCell(getEndCell61);

                PdfPCell getEndCell71 = new PdfPCell();
                getEndCell71.setColspan(2);
                getEndCell71.setBorder(Rectangle.UNDEFINED);
                // An empty two-column cell fills the left half of this row, so 签订地点 stays in the
                // right half, below the contract number.
                getEndCell71.setPhrase(new Paragraph("", f11));
                table.addCell(getEndCell71);

                PdfPCell getEndCell81 = new PdfPCell();
                getEndCell81.setColspan(2);
                getEndCell81.setBorder(Rectangle.UNDEFINED);
                getEndCell81.setPhrase(new Paragraph(Lang.as("签订地点：深圳"), f11));
                table.addCell(getEndCell81);

                PdfPCell getEndCell91 = new PdfPCell();
                getEndCell91.setColspan(2);
                getEndCell91.setBorder(Rectangle.UNDEFINED);
                getEndCell91.setPhrase(new Paragraph(String.format(Lang.as("乙方：%s"),
                        head.getString("Name_")), f11));
                table.addCell(getEndCell91);

                PdfPCell getEndCell101 = new PdfPCell();
                getEndCell101.setColspan(2);
                getEndCell101.setBorder(Rectangle.UNDEFINED);
                getEndCell101.setPhrase(new Paragraph(String.format(Lang.as("签订时间：%s"),
                        head.getFastDate("TBDate_")), f11));
                table.addCell(getEndCell101);

                PdfPCell getEndCell111 = new PdfPCell();
                getEndCell111.setColspan(4);
                getEndCell111.setBorder(Rectangle.UNDEFINED);
                getEndCell111.setPhrase(new Paragraph(Lang.as("一.产品名称、型号、数量、金额、交货时间：") , f11));
                table.addCell(getEndCell111);


                // Draws the rows to the page's direct content, starting at the left margin 20 pt
                // below the top edge. This area lies inside the 120 pt top margin that the
                // constructor sets.
                table.writeSelectedRows(0, 9, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                        writer.getDirectContent());
            } else {

                // On pages after the first, the header has only the page number and the total-page
                // image, with the same 3 + 1 column split as page 1.
                PdfPCell getEndCell1 = new PdfPCell();
                getEndCell1.setBorder(Rectangle.UNDEFINED);
                getEndCell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                getEndCell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
                getEndCell1.setColspan(3);
                getEndCell1.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页 ,"), f8));
                table.addCell(getEndCell1);

                PdfPCell getEndCell2 = new PdfPCell(Image.getInstance(getTotalPage()));
                getEndCell2.setBorder(Rectangle.UNDEFINED);
                getEndCell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
                getEndCell2.setRight(0);
                table.addCell(getEndCell2);
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7,
                        writer.getDirectContent());
            }

            // iText applies new margins from the next page on. Calling this at the end of every
            // page therefore gives every page after the first a 20 pt top margin instead of 120
            // pt, and sets the left, right and bottom margins to 36, 36 and 10.
            document.setMargins(36, 36, 20, 10);
        } catch (Exception de) {
            // onEndPage cannot declare checked exceptions, so failures from setWidths or
            // Image.getInstance are rethrown wrapped in iText's unchecked ExceptionConverter.
            throw new ExceptionConverter(de);
        }
    }

}
