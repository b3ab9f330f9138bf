/*
 * Sends an HTML email through Apache Commons Email and returns an empty string on success or the
 * error message on failure. enviaEmail passes its arguments, with debug moved, to enviar. enviar
 * builds an HtmlEmail, adds the recipients, embeds an optional image into the body, configures
 * SMTP, attaches files and then sends. EmailException failures are caught and returned as text
 * rather than thrown.
 */
package br.com.rensanix;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class Email {
	
	public String enviaEmail(String host, int port, boolean SSL, String fromAddress, String userName,
			String password, boolean authentication, boolean debug, boolean TLS, String subject, String body, String nomeImage, ArrayList arquivos, ArrayList emails)
	{
			
		
		
		// Only the position of debug changes; every other argument passes through unchanged.
		return enviar(host, port, SSL, fromAddress, userName, password, authentication, TLS, subject, body, debug, nomeImage, arquivos, emails );
	}
	
	public String enviar(String host, int port, boolean SSL, String fromAddress, String userName,
			String password, boolean authentication, boolean TLS, String subject,
			String body, boolean debug, String nomeImage, ArrayList arquivos, ArrayList emails ) {
        
		// Stays empty unless an EmailException is caught, so an empty result means the send
		// succeeded.
		String erro = "";
        
        System.out.println("Teste Marco e-mail");
        if (debug) {
			System.out.println("host"+host);
			System.out.println("port"+port);
			System.out.println("SSL"+SSL);
			System.out.println("fromAddress"+fromAddress);
			System.out.println("userName"+userName);
			System.out.println("password"+(password == null ? "null" : "****"));
			System.out.println("authentication"+authentication);
			System.out.println("TLS"+TLS);
			System.out.println("subject"+subject);
			System.out.println("body"+body);
			System.out.println("attachFiles"+String.valueOf(arquivos));
			// emails must not be null here or in the recipient loop; unlike arquivos, it gets no
			// default.
			System.out.println("addTo"+emails.toString());			
		}	
        // A null attachment list becomes empty, so the attachment loop runs zero times.
        if(arquivos == null) {
        	arquivos = new ArrayList();
        }
        
 		try {
 			// Create the email message
            HtmlEmail email = new HtmlEmail();
            email.setHostName(host);

            // Add a recipient
            if(debug) {
            	System.out.println("DESTINATARIOS:");
            }            
            Iterator it = emails.iterator();
            while (it.hasNext()) {
               String item = (String)it.next();
                if(debug) {
                	System.out.println(item);
                }                
               email.addTo(item, item.split("@")[0]);
            }   
            // nomeImage must be non-null; an empty name skips embedding, leaving any
            // "@imagemEmail" placeholder in the body as is.
            if(!nomeImage.isEmpty())
            {            
            	// double each backslash in the image path
            	nomeImage = nomeImage.replace("\\", "\\\\");
            	// embed the image and get the content id
            	String cid = email.embed(new File(nomeImage));
            	// Every "@imagemEmail" occurrence becomes an img tag pointing at the content id
            	// returned by embed.
            	body = body.replace("@imagemEmail", "<img src=\"cid:"+cid+"\">");
            }
            // set the sender
            email.setFrom(fromAddress, fromAddress);
            // set the subject
            email.setSubject(subject);

            // The HTML part uses the body after image substitution, and the plain-text part below
            // is derived from it.
            email.setHtmlMsg(body);

            // set the alternative message
            email.setTextMsg(body.replace("<br>", "\n"));

                    // set the charset
            email.setCharset("utf-8");

            if (authentication) {
            	email.setAuthentication(userName, password);
            }

            email.setSmtpPort(port);
            // The same port number is reused as the SSL port, passed as a string.
            email.setSslSmtpPort(String.valueOf(port));
            email.setDebug(debug);
            email.setStartTLSEnabled(TLS);
            email.setSSLOnConnect(SSL);
			            
            // create the attachment
            
            if(debug) {
            	System.out.println("ANEXOS:");
            }    
            Iterator ite = arquivos.iterator();
            while (ite.hasNext()) {
               String item = (String)ite.next();
               if(debug) {
            	   System.out.println(item);            	   
               }   
               EmailAttachment anexo = new EmailAttachment();
 			   anexo.setPath(item);
 			   anexo.setDisposition(EmailAttachment.ATTACHMENT);
 			   // Extraí o nome do arquivo a partir do diretório
 			   String nomeArquivo = item.substring(item.lastIndexOf(File.separator)+1,item.length()) ;			   
 			   // The name is taken after the last platform separator, e.g. "dir/a.pdf" gives
 			   // "a.pdf" on Unix; with no separator, lastIndexOf returns -1 and the whole path is
 			   // kept.
 			   anexo.setDescription(nomeArquivo);
 			   anexo.setName(nomeArquivo);     
 			   
 			   // Adiciona o anexo ao e-mail
 			   email.attach(anexo);
            }                        

            if (SSL) {
                email.setSSLOnConnect(true);
            }

            // Sending happens only after recipients, content, connection settings and attachments
            // are all set.
            email.send();        
        } catch (EmailException ex) {
        	erro = ex.getMessage();
        	if(debug) {            	
        		ex.printStackTrace(System.out);
        	}
        }
        return erro;
    }
	
	
	
}
