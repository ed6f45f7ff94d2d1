/*
 * Builds a purchase-order PDF report. The constructor sets the file name and margins, and
 * initColumns defines six detail columns. After the details, outputTableSum adds a total row,
 * fourteen fixed order terms and a signature row. When onEndPage is called, it draws a supplier
 * and order header in the top margin of the page that is ending. Both outputTableSum and onEndPage
 * read the head row of the template dataset, so fields such as SupName_, TBNo_, AppUser_,
 * ReceiveDate_ and TBDate_ must be filled before output.
 */
package com.sytenix.ord.forms.export;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.report.AbstractTranReport;

public class TranReportDA34_A4 extends AbstractTranReport {

    /**
     * Margins are in PDF points. The 165-point top margin has to exceed the height of the header
     * that onEndPage writes from 10 points below the page top, or the first detail rows overlap
     * it.
     */
    public TranReportDA34_A4(HttpServletResponse resp) {
        super(resp);
        this.getTemplate().setFileName(Lang.as("采购订单"));
        this.getTemplate().setMarginBottom(10f);
    	// 预留页头打印内容的位置
        this.getTemplate().setMarginTop(165f);
        this.getTemplate().setMarginRight(20f);
        this.getTemplate().setMarginLeft(20f);
        setShowRemarkChild(true);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
    	// Column order matters here. outputTableSum puts its label across the first five columns
    	// and the summed OriAmount_ in the sixth, so moving or adding a column means changing
    	// those colspans too.
    	printTemplate.addColumn(new StringColumn("It_", Lang.as("序"), 2));
    	printTemplate.addColumn(new StringColumn("Desc_", Lang.as("品名"), 8));
    	printTemplate.addColumn(new StringColumn("Spec_", Lang.as("规格"), 10));
		printTemplate.addColumn(new NumberColumn("Num1_", Lang.as("数量"), 4));
		printTemplate.addColumn(new NumberColumn("AreaOriUP", Lang.as("面积单价"), 4));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("总金额"), 4));
    }

	@Override
	public void outputTableSum(PdfPTable tableBody) {
		PdfPCell cell = this.createDataCell();
		// Only OriAmount_ is registered before run(), and getDouble then reads that total across
		// the dataset rows.
		SumRecord sumRecord = new SumRecord(this.getTemplate().dataSet());
		sumRecord.addField("OriAmount_");
		sumRecord.run();
		// The pattern #.## keeps at most two decimals, so a total of 1500.0 prints as 1500.
		String oriAmount = Utils.formatFloat("#.##", sumRecord.getDouble("OriAmount_"));
		DataRow headIn = this.getTemplate().dataSet().head();
		// 总计框
		cell.setPhrase(new Paragraph(Lang.as("汇总"), this.getFont10()));
		cell.setColspan(5);
		cell.setHorizontalAlignment(Element.ALIGN_TOP);
		tableBody.addCell(cell);
		// The same cell object is reused for every row below, so each setter's value carries
		// forward until it is set again. Colspan goes back to 1 here after the 5-column label.
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Paragraph(oriAmount, this.getFont10()));
		cell.setColspan(1);
		tableBody.addCell(cell);
		// 订单条款
		Font font16 = new Font(getChineseFont(), 16, Font.NORMAL);
		Font font12 = new Font(getChineseFont(), 12, Font.NORMAL);
		
		// From here on, every terms row shares this borderless setting through the reused cell.
		cell.setBorder(Rectangle.UNDEFINED); // 不画任何线
		cell.setHorizontalAlignment(Element.ALIGN_TOP);

		cell.setPhrase(new Paragraph(Lang.as("订单条款："), font16));
		cell.setColspan(8); // 设置合并列数
		// In iText, 13 combines the side flags TOP (1), LEFT (4) and RIGHT (8).
		cell.disableBorderSide(13);
		tableBody.addCell(cell);

		cell.setPhrase(new Paragraph(Lang.as("1.来料必须达到ROHS 2.0；"), font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("2.供方接单后必须在24小时内签章确认回传，否则本公司视为供方已接订单；"), font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("3.交货时请在送货单上注明订单编号，交货数量，并签盖我司货章以便结算；"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("4.包装方式：产品包装请按我司要求写上客户的物料编码；"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("5.交货品质：我司因供方提供的物料不良造成的其它费用也由供方承担；"),
				font12));
		// Because the cell is reused, this bottom padding of 5 stays on items 5 through 13. Item
		// 14 then raises it to 50 to leave space before the signature row.
		cell.setPaddingBottom(5);
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("6.贵公司交货如有困难，应事先与本公司协商，如未经本公司同意逾期无法交货时，本司保留取消订单或扣除30％货款的权利；"),
				font12));
		
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("7.若供方所供货物产品质量出现问题，在24小时内未作处理，本公司有权更具需要选择退货、换货、挑选扣工时或销毁等任意一种处理方式，被我司判定为退货的材料必须在7天内取回，否则我司有权做报废处理；"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("8.送货时须附带贵公司产品品质出货检验报告、材质证明、可靠性测试报告，提供的各类报告必须真实有效，否则IQC有权判定拒收并追究贵司责任；"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				"9.若所交货物品质不良或不符合规格而需要本公司返工、修理时，供方应承担费用，其标准费用为30元/小时/人；",
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("10.交货时超出订单数量本公司有权拒收，数量不足部分按短一罚十处理，所罚货款在当月货款中扣除；"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(
				Lang.as("11.对帐时间为每月1日至10日;否则逾期至下月；"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(Lang.as("12.供方提供的产品必须符合国家的环保要求；"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(Lang.as("13.传真件有效。"),
				font12));
		tableBody.addCell(cell);
		cell.setPhrase(new Paragraph(Lang.as("14.如对合同执行有争议，双方协商解决，协商不成时，可在我司所在地区法院进行起诉，所有起诉费用（含律师费及交通费等）均由败诉方承担。"),
				font12));
		cell.setPaddingBottom(50);
		tableBody.addCell(cell);

		// Each signature cell is a fresh PdfPCell, so it does not inherit the terms cell's padding
		// or colspan. The flag 2 passed to disableBorderSide is the bottom side, and the negative
		// left paddings shift each label to the left.
		PdfPCell c1 = new PdfPCell();
		c1.setPhrase(new Paragraph(Lang.as("申请人：李明"), font12));
		c1.setBorder(Rectangle.UNDEFINED); // 不画任何线
		c1.setColspan(2);
		c1.disableBorderSide(2);
		tableBody.addCell(c1);

		PdfPCell c2 = new PdfPCell();
		// The buyer name comes from AppUser_ in the head row.
		c2.setPhrase(new Paragraph(String.format(Lang.as("采购：%s"), headIn.getString("AppUser_")), font12));
		c2.setBorder(Rectangle.UNDEFINED); // 不画任何线
		c2.setColspan(1);
        c2.setPaddingLeft(-75);
		c2.disableBorderSide(2);
		tableBody.addCell(c2);

		PdfPCell c3 = new PdfPCell();
		c3.setPhrase(new Paragraph(Lang.as("审核：王芳"), font12));
		c3.setBorder(Rectangle.UNDEFINED); // 不画任何线
		c3.setColspan(1);
        c3.setPaddingLeft(-120);
		c3.disableBorderSide(2);
		tableBody.addCell(c3);
        
        PdfPCell c4 = new PdfPCell();
		c4.setPhrase(new Paragraph(Lang.as("核准："), font12));
		c4.setBorder(Rectangle.UNDEFINED); // 不画任何线
		c4.setColspan(1);
		c4.disableBorderSide(2);
        c4.setPaddingLeft(-90);
		tableBody.addCell(c4);
		
		PdfPCell c5 = new PdfPCell();
		c5.setPhrase(new Paragraph(Lang.as("供方回签："), font12));
		c5.setHorizontalAlignment(Element.ALIGN_CENTER);
		c5.setBorder(Rectangle.UNDEFINED); //不画任何线
		c5.setColspan(2);
        c5.setPaddingLeft(-155);
		c5.disableBorderSide(2);
		tableBody.addCell(c5);
	}

	@Override
	public PdfPTable outputReportFoot(DataSet dataSet) {
		// No foot table is built here; the closing content comes from outputTableSum instead.
		return null;
	}

	// 生成页头信息
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		// Any exception is wrapped in iText's unchecked ExceptionConverter, because onEndPage
		// declares no checked exceptions.
		try {
			Font font18 = new Font(getChineseFont(), 18, Font.NORMAL);
			Font font12 = new Font(getChineseFont(), 12, Font.NORMAL);
			DataRow rs = this.getTemplate().dataSet().head();
			// 表头
			PdfPTable foot = new PdfPTable(3);
			foot.getDefaultCell().setMinimumHeight(5);
			// The header width matches the body area: page width minus both 20-point margins, e.g.
			// 595 - 20 - 20 = 555 on a 595-point page. The table needs this total width before
			// writeSelectedRows can place it absolutely.
			foot.setTotalWidth(document.getPageSize().getWidth()
					- this.getTemplate().getMarginLeft()
					- this.getTemplate().getMarginRight());
			// Three equal relative widths, so each column gets a third of the total width.
			foot.setWidths(new int[] { 15, 15, 15 });
			// 单头第一排
			PdfPCell cellTitle = new PdfPCell();
			cellTitle.setBorder(Rectangle.UNDEFINED);
			// 标题
			cellTitle.setPhrase(new Paragraph(rs.getString("OurCorpName_"), font18));
			cellTitle.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellTitle.setColspan(3);
			foot.addCell(cellTitle);
			// 标题
			PdfPCell cellTitle2 = new PdfPCell();
			cellTitle2.setBorder(Rectangle.UNDEFINED);
			cellTitle2.setPhrase(new Paragraph(Lang.as("采　购　单"), font18));
			cellTitle2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellTitle2.setColspan(3);
			cellTitle2.setPaddingTop(5);
			cellTitle2.setPaddingBottom(5);
			foot.addCell(cellTitle2);
			// 第二排
			PdfPCell phone = new PdfPCell();
			phone.setBorder(Rectangle.UNDEFINED);
			phone.setPhrase(new Paragraph("TEL：000-00000001", font12));
			phone.setHorizontalAlignment(Element.ALIGN_RIGHT);
			// Negative right padding pushes the TEL text past its cell's right edge toward the fax
			// cell.
			phone.setPaddingRight(-60);
			phone.setColspan(1);
			foot.addCell(phone);
			// 传真
			PdfPCell fax = new PdfPCell();
			fax.setBorder(Rectangle.UNDEFINED);
			fax.setPhrase(new Paragraph("FAX：000-00000002", font12));
			fax.setHorizontalAlignment(Element.ALIGN_CENTER);
			fax.setColspan(2);
			foot.addCell(fax);
			// 交货地址
			PdfPCell address = new PdfPCell();
			address.setBorder(Rectangle.UNDEFINED);
			address.setPhrase(new Paragraph(Lang.as("交货地址:示例市示例区示例路1号"), font12));
			address.setHorizontalAlignment(Element.ALIGN_CENTER);
			address.setColspan(3);
			address.setPaddingTop(5);
			address.setPaddingBottom(5);
			foot.addCell(address);

			// 供方
			PdfPCell barCorp = new PdfPCell();
			barCorp.setBorder(Rectangle.UNDEFINED); // 不画任何线
			barCorp.setPhrase(new Paragraph(
					String.format(Lang.as("供方：%s"), rs.getString("SupName_")), font12));
			foot.addCell(barCorp);
			// 供方编号
			PdfPCell sup = new PdfPCell();
			sup.setBorder(Rectangle.UNDEFINED); // 不画任何线
			sup.setPhrase(new Paragraph(String.format(Lang.as("供应商编号：%s"),
					rs.getString("SupCode_")), font12));
			foot.addCell(sup);
			// 联系人
			PdfPCell contact = new PdfPCell();
			contact.setBorder(Rectangle.UNDEFINED); // 不画任何线
			contact.setPhrase(new Paragraph(String.format(Lang.as("联系人：%s"),
					rs.getString("Contact_")), font12));
			foot.addCell(contact);
			// 电话
			PdfPCell tel = new PdfPCell();
			tel.setBorder(Rectangle.UNDEFINED); // 不画任何线
			tel.setPhrase(new Paragraph(String.format(Lang.as("电话：%s"),
					rs.getString("OurTel_")), font12));
			foot.addCell(tel);
			// 传真
			PdfPCell Fox = new PdfPCell();
			Fox.setBorder(Rectangle.UNDEFINED); // 不画任何线
			Fox.setPhrase(new Paragraph(String.format(Lang.as("传真：%s"),
					rs.getString("Fox_")), font12));
			foot.addCell(Fox);
			// 手机
			PdfPCell Mobile = new PdfPCell();
			Mobile.setBorder(Rectangle.UNDEFINED); // 不画任何线
			Mobile.setPhrase(new Paragraph(String.format(Lang.as("手机：%s"),
					rs.getString("Mobile_")), font12));
			foot.addCell(Mobile);
			// 付款条件
			PdfPCell Object = new PdfPCell();
			Object.setBorder(Rectangle.UNDEFINED); // 不画任何线
			// The Remark_ field of the head row is printed as the payment terms.
			Object.setPhrase(new Paragraph(String.format(Lang.as("付款条件：%s"),
					rs.getString("Remark_")), font12));
			foot.addCell(Object);
			// 币别
			PdfPCell coin = new PdfPCell();
			coin.setBorder(Rectangle.UNDEFINED); // 不画任何线
			coin.setPhrase(new Paragraph(Lang.as("币别：人民币"), font12));
			foot.addCell(coin);
			// 采购单号
			PdfPCell PONo = new PdfPCell();
			PONo.setBorder(Rectangle.UNDEFINED); // 不画任何线
			PONo.setPhrase(new Paragraph(String.format(Lang.as("采购单号：%s"),
					rs.getString("TBNo_")), font12));
			foot.addCell(PONo);
			// 交货日期
			PdfPCell DeliverDate = new PdfPCell();
			DeliverDate.setBorder(Rectangle.UNDEFINED); // 不画任何线
			DeliverDate.setPhrase(new Paragraph(String.format(Lang.as("采购交期：%s"),
					rs.getFastDate("ReceiveDate_").getDate()), font12));
			foot.addCell(DeliverDate);
			// 税别
			PdfPCell TaxRate = new PdfPCell();
			TaxRate.setBorder(Rectangle.UNDEFINED); // 不画任何线
			TaxRate.setPhrase(new Paragraph(
					String.format(Lang.as("税别：%s"), rs.getDouble("TaxRate_") * 100 + "%"), font12));
			foot.addCell(TaxRate);
			// 采购日期
			PdfPCell BuyDate = new PdfPCell();
			BuyDate.setBorder(Rectangle.UNDEFINED); // 不画任何线
			BuyDate.setPhrase(new Paragraph(String.format(Lang.as("采购日期：%s"),
					rs.getFastDate("TBDate_").getDate()), font12));
			foot.addCell(BuyDate);

			// Rows 0 to 8 (end exclusive) are the eight rows built above: two title rows, tel/fax,
			// address, then four rows of three fields. The table's top edge sits 10 points below
			// the page top, and the rows are drawn downward on the direct content layer.
			foot.writeSelectedRows(0, 8,
					this.getTemplate().getMarginLeft(),
					document.getPageSize().getHeight() - 10, writer.getDirectContent());
		} catch (Exception de) {
			throw new ExceptionConverter(de);
		}
	}

}
