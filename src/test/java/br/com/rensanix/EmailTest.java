/*
 * Tests that br.com.rensanix.Email delivers mail to an in-process GreenMail server that listens on
 * its test SMTP and SMTPS ports and holds one user account. Each test sends through envia or calls
 * enviar and enviaEmail directly. It then reads GreenMail's received messages and walks their MIME
 * tree with parte to check recipients, bodies, inline images and attachments. Attachment files are
 * written by arquivo into a JUnit temporary folder, and a failed send is detected as a non-empty
 * returned string.
 */
package br.com.rensanix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

class EmailTest {

	static {
		// the SSL send trusts GreenMail's own certificate
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
	}

	/**
	 * The account here makes "s3nh4" the only password that authenticates, so the wrong-password
	 * send in falhaVoltaComoMensagem is refused.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS })
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("usuario", "s3nh4"));

	static final int PORTA = ServerSetupTest.SMTP.getPort();

	@TempDir
	File pasta;

	/**
	 * Fixes the host, sender and user, and passes true then false for the two flags that
	 * chavesDeAutenticacaoSslETls shows to be authentication and TLS.
	 */
	static String envia(int porta, boolean SSL, String senha, String body, String nomeImage, ArrayList arquivos, String... emails) {
		return new Email().enviar("127.0.0.1", porta, SSL, "eu@r.br", "usuario", senha, true, false, "Assunto é", body, false,
				nomeImage, arquivos, lista(emails));
	}

	/**
	 * Arrays.asList is fixed-size, so its items are copied into a resizable ArrayList.
	 */
	static ArrayList lista(String... itens) {
		return new ArrayList(Arrays.asList(itens));
	}

	/**
	 * The file's content is its own name, and the returned path is what Email receives as an image
	 * or attachment.
	 */
	String arquivo(String nome) throws Exception {
		return Files.write(new File(pasta, nome).toPath(), nome.getBytes()).toString();
	}

	// the first leaf part of the message of that MIME type
	static Part parte(Part p, String tipo) throws Exception {
		// Searches depth-first, so leaves are found in document order, and a multipart itself
		// matches only when none of its children do.
		if (p.getContent() instanceof Multipart) {
			Multipart m = (Multipart) p.getContent();
			for (int i = 0; i < m.getCount(); i++) {
				Part achada = parte(m.getBodyPart(i), tipo);
				if (achada != null) {
					return achada;
				}
			}
		}
		return p.isMimeType(tipo) ? p : null;
	}

	@Test
	void enviarHtmlComTextoParaCadaDestinatario() throws Exception {
		assertEquals("", envia(PORTA, false, "s3nh4", "<b>Olá</b><br>mundo", "", null, "ana@a.com", "bruno@b.com"));

		MimeMessage[] recebidas = greenMail.getReceivedMessages();
		// Two messages arrive because GreenMail keeps one copy per recipient mailbox, while both
		// addresses sit in the TO header of each copy.
		assertEquals(2, recebidas.length);
		// a null attachment list sends text and HTML alone
		assertTrue(recebidas[0].isMimeType("multipart/alternative"));
		InternetAddress[] para = (InternetAddress[]) recebidas[0].getRecipients(Message.RecipientType.TO);
		assertEquals("ana", para[0].getPersonal());
		assertEquals("bruno", para[1].getPersonal());
		assertEquals("Assunto é", recebidas[0].getSubject());
		assertEquals("<b>Olá</b><br>mundo", parte(recebidas[0], "text/html").getContent());
		Part texto = parte(recebidas[0], "text/plain");
		// The plain-text part keeps the tags but turns "<br>" into CRLF.
		assertEquals("<b>Olá</b>\r\nmundo", texto.getContent());
		assertTrue(texto.getContentType().toLowerCase().contains("charset=utf-8"));
	}

	@Test
	void enviaEmailComDebugNaoMostraASenha() throws Exception {
		PrintStream saida = System.out;
		ByteArrayOutputStream impresso = new ByteArrayOutputStream();
		// Autoflush lets the log be read as soon as the send returns.
		System.setOut(new PrintStream(impresso, true));
		String anexo = arquivo("a.txt"), erro;
		try {
			erro = new Email().enviaEmail("127.0.0.1", PORTA, false, "eu@r.br", "usuario", "s3nh4", true, true, false, "Assunto",
					"corpo", "", lista(anexo), lista("ana@a.com"));
		} finally {
			// Restoring in finally keeps System.out intact even if the send throws.
			System.setOut(saida);
		}
		String log = impresso.toString();
		assertEquals("", erro);
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertTrue(log.contains("userNameusuario") && log.contains("password****") && log.contains("DESTINATARIOS:\nana@a.com")
				&& log.contains("ANEXOS:\n" + anexo) && log.contains("DEBUG SMTP"), log);
		// The password must appear only as asterisks.
		assertFalse(log.contains("s3nh4"), log);
	}

	@Test
	void imagemEmbutidaNoLugarDeImagemEmail() throws Exception {
		assertEquals("", envia(PORTA, false, "s3nh4", "antes @imagemEmail depois", arquivo("logo.gif"), null, "ana@a.com"));

		MimeMessage m = greenMail.getReceivedMessages()[0];
		String html = (String) parte(m, "text/html").getContent();
		// The "@imagemEmail" marker becomes an img tag that references a content ID.
		assertTrue(html.matches("antes <img src=\"cid:[^\"]+\"> depois"), html);
		// Splitting "antes <img src=\"cid:X\"> depois" on either delimiter leaves X at index 1,
		// and the image part's Content-ID header is X in angle brackets.
		assertEquals("<" + html.split("\"cid:|\">")[1] + ">", parte(m, "image/gif").getHeader("Content-ID")[0]);
	}

	@Test
	void anexosPeloNomeDoArquivo() throws Exception {
		assertEquals("", envia(PORTA, false, "s3nh4", "corpo", "", lista(arquivo("um.txt"), arquivo("dois.pdf")), "ana@a.com"));

		Multipart partes = (Multipart) greenMail.getReceivedMessages()[0].getContent();
		// Holds the body first, then the two attachments in list order.
		assertEquals(3, partes.getCount());
		for (int i = 1; i < 3; i++) {
			assertEquals(Part.ATTACHMENT, partes.getBodyPart(i).getDisposition());
			assertEquals(i == 1 ? "um.txt" : "dois.pdf", partes.getBodyPart(i).getFileName());
		}
	}

	@Test
	void falhaVoltaComoMensagem() throws Exception {
		int portaLivre;
		// Binding port 0 yields a free port, and closing the socket leaves nothing listening
		// there, so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			portaLivre = s.getLocalPort();
		}
		assertFalse(envia(PORTA, false, "errada", "corpo", "", null, "ana@a.com").isEmpty());
		assertFalse(envia(portaLivre, false, "s3nh4", "corpo", "", null, "ana@a.com").isEmpty());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void chavesDeAutenticacaoSslETls() throws Exception {
		// without authentication no user or password is needed; TLS is offered, not demanded
		assertEquals("", new Email().enviar("127.0.0.1", PORTA, false, "eu@r.br", null, null, false, true, "Sem login", "corpo",
				false, "", null, lista("ana@a.com")));
		// SSL on connect, at the given port
		assertEquals("", envia(ServerSetupTest.SMTPS.getPort(), true, "s3nh4", "corpo", "", null, "ana@a.com"));
		// One message from each of the two sends, each with a single recipient.
		assertEquals(2, greenMail.getReceivedMessages().length);
	}
}
