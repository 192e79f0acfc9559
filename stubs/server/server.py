#!/usr/bin/env python3
# Stand-in for the app's sync server, the one at the baseURL setting (managers/SyncManager.java):
# login/, register/, getDB/, getDBCatalogs/, putDBClients/ and putDBDocuments/ over HTTP on
# 127.0.0.1. Each account keeps its data in an SQLite database of its own, built from
# stubs/schema-v7.sql, which getDB/ hands out; accounts.db holds the accounts and the server id
# each device's documents got.
#
# Usage: python3 server.py <port> <data folder>
# Port 0 takes a free port; the port bound is printed on stdout once the server listens.

import csv
import hashlib
import http.cookies
import http.server
import io
import os
import secrets
import sqlite3
import sys
import urllib.parse

SCHEMA = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'schema-v7.sql')

PRODUCTS_IN = ('id,id_departament,id_unitate_masura,nume,pret,cota_tva,cod_bare,cod_plu,cod_intern,marime,culoare,compozitie,'
               'descriere,askquantity,askprice,image_id,active,onsale,cf1,cf2,cf3,cf4,cf5,service,use_scale')
# Catalog sections the device uploads to getDBCatalogs/, in order.
CATALOGS_IN = [
    ('comercianti', 'id,nume,cod_fiscal,reg_com,adresa,judet,cont,banca,cap_soc,alte1,alte2,alte3,telefon'),
    ('operatori', 'id,nume,parola,cnp,ci,auto,obs1,obs2,obs3,permissions,active,obs4,obs5'),
    ('gestiuni', 'id,nume,descriere,cf1,cf2,cf3,cf4,cf5,active,negative_sale'),
    ('posuri', 'id,nume,descriere,cod,adresa_ip,active,negative_sale'),
    ('gestiuni_operator', 'id_operator,id_gestiune'),
    ('departamente', 'id,id_imagine,nume,order_flag,askquantity,askprice,active,cf1,cf2,cf3,cf4,cf5,descriere,use_scale'),
    ('unitati_masura', 'id,nume,askquantity,askprice,active,use_scale'),
    ('produse', PRODUCTS_IN),
]
# Full rows of the answer's sections 7 to 14, in the field order SyncManager binds them.
CATALOGS_OUT = [
    ('comercianti', 'id,nume,cod_fiscal,reg_com,adresa,judet,cont,banca,cap_soc,alte1,alte2,alte3,synced,editable,telefon'),
    ('operatori', 'id,nume,parola,cnp,ci,auto,obs1,obs2,obs3,permissions,synced,editable,active,obs4,obs5'),
    ('gestiuni', 'id,nume,descriere,cf1,cf2,cf3,cf4,cf5,active,negative_sale,synced'),
    ('posuri', 'id,nume,descriere,cod,adresa_ip,active,negative_sale,synced'),
    ('gestiuni_operator', 'id_operator,id_gestiune'),
    ('departamente', 'id,id_imagine,nume,order_flag,askquantity,askprice,synced,editable,active,cf1,cf2,cf3,cf4,cf5,descriere,use_scale'),
    ('unitati_masura', 'id,nume,askquantity,askprice,synced,editable,active,use_scale'),
    ('produse', 'id,id_departament,id_unitate_masura,nume,pret,cota_tva,cod_bare,cod_plu,cod_intern,marime,culoare,compozitie,'
                'descriere,askquantity,askprice,image_id,synced,editable,active,onsale,cf1,cf2,cf3,cf4,cf5,service,use_scale'),
]
CLIENTS_IN = 'id,nume,af,cod_fiscal,reg_com,adresa,judet,email,telefon,cont,banca,alte1,alte2,alte3,discount,active,alte4,alte5'
DELEGATES_IN = 'id,id_client,nume,ci,mijloc_transport'
CLIENTS_OUT = [
    ('clienti', 'id,nume,af,cod_fiscal,reg_com,adresa,judet,email,telefon,cont,banca,alte1,alte2,alte3,discount,synced,editable,active,alte4,alte5'),
    ('delegati', 'id,id_client,nume,ci,mijloc_transport,synced,editable'),
]
# Document sections of putDBDocuments/ (after the clienti and produse sections of a noid call).
DOCUMENTS_IN = [
    ('facturi', 'id,id_operator,id_client,serie,numar,data,metoda_plata,total_fara_tva,total_tva,total_de_plata,delegat_nume,'
                'delegat_ci,intocmit_nume,intocmit_cnp,mijloc_transport,obs1,obs2,from_bon,llong,llat,guid,id_gestiune,id_pos,from_aviz'),
    ('avize', 'id,id_operator,id_client,serie,numar,data,id_factura,total_fara_tva,total_tva,total_de_plata,delegat_nume,delegat_ci,'
              'intocmit_nume,intocmit_cnp,mijloc_transport,obs1,obs2,llong,llat,guid,id_gestiune,id_pos'),
    ('bonuri', 'id,id_operator,id_client,id_factura,numar,data_ora,cui_beneficiar,email,total,totalDiscount,remainingValue,changeValue,'
               'totalPaid,dailyReportNumber,printStatus,fiscalNumber,fiscalNumberOnDailyReport,afterHeaderText,beforeFooterText,'
               'printerSerialNumber,llong,llat,guid,id_gestiune,id_pos'),
    ('chitante', 'id,id_operator,id_client,serie,numar,data,suma,descriere,obs1,obs2,llong,llat,guid,id_gestiune,id_pos'),
    ('comenzi', 'id,id_operator,id_client,numar,data,data_livrare,obs1,obs2,total_fara_tva,total_tva,total_de_plata,intocmit_nume,'
                'intocmit_cnp,status,llong,llat,guid,id_gestiune,id_pos'),
]
PAYMENTS_IN = 'id,id_bon,id_metoda_plata,suma'
COLLECTIONS_IN = 'id_factura,tip_doc_inc,guid_doc_inc,suma'
LINES_IN = ('id,id_bon,id_factura,id_comanda,id_produs,display_name,cantitate,tip_discount,valoare_discount,valoare_discount_fara_tva,'
            'pret_fara_tva,cota_tva,pret,valoare_discount_real,valoare_net_fara_tva,valoare_net,valoare_brut_fara_tva,valoare_brut,'
            'total_tva,total_tva_net,id_aviz')
# The column of bonuri_produse that links a line to each kind of document, and which kind a
# document column names.
LINE_PARENTS = {'bonuri': 'id_bon', 'facturi': 'id_factura', 'comenzi': 'id_comanda', 'avize': 'id_aviz'}
REFERENCES = {'id_bon': 'bonuri', 'id_factura': 'facturi', 'id_comanda': 'comenzi', 'id_aviz': 'avize'}

# Fields the app parses as whole numbers, and the value sent for an empty one.
INTEGERS = {'id': 0, 'id_imagine': 0, 'order_flag': 0, 'askquantity': 0, 'askprice': 0, 'permissions': 0, 'onsale': 1,
            'service': 0, 'use_scale': 0, 'id_departament': 0, 'id_unitate_masura': 0, 'id_operator': 0, 'id_gestiune': 0,
            'id_client': 0, 'active': 1, 'negative_sale': 1, 'synced': 1, 'editable': 1}
DECIMALS = {'pret', 'cota_tva', 'discount'}
EDITABLE = {'comercianti', 'operatori', 'departamente', 'unitati_masura', 'produse', 'clienti', 'delegati'}

data_folder = None
sessions = {}  # cookie token -> (email, device uid)


def accounts_db():
    db = sqlite3.connect(os.path.join(data_folder, 'accounts.db'))
    db.execute('CREATE TABLE IF NOT EXISTS conturi (email TEXT PRIMARY KEY, parola TEXT, obs TEXT, obs2 TEXT, obs3 TEXT)')
    db.execute('CREATE TABLE IF NOT EXISTS documente (email TEXT, uid TEXT, tabel TEXT, id_local INTEGER, id INTEGER, '
               'PRIMARY KEY (email, uid, tabel, id_local))')
    return db


def account_path(email):
    return os.path.join(data_folder, email + '.db')


def open_account(email):
    """The account's database, with accounts.db attached as srv, so one commit covers both."""
    db = sqlite3.connect(account_path(email))
    db.execute('ATTACH DATABASE ? AS srv', (os.path.join(data_folder, 'accounts.db'),))
    return db


def password_hash(password):
    return hashlib.sha256(password.encode('utf-8')).hexdigest()


def csv_line(values):
    """One CSV line as the app's opencsv reads it: quotes doubled, and backslashes (its escape
    character) doubled inside quotes."""
    fields = []
    for value in values:
        text = '' if value is None else str(value)
        if any(ch in text for ch in '",\n\r\\'):
            text = '"' + text.replace('\\', '\\\\').replace('"', '""') + '"'
        fields.append(text)
    return ','.join(fields) + '\n'


def read_sections(body):
    """The CSV rows of a request body, split into sections at the lines holding only EOF."""
    sections = [[]]
    for row in csv.reader(io.StringIO(body)):
        if row == ['EOF']:
            sections.append([])
        elif row:
            sections[-1].append([value if value != '' else None for value in row])
    return sections


def write_sections(sections):
    """Sections of rows separated by EOF lines, with none after the last."""
    return 'OK\n' + 'EOF\n'.join(''.join(csv_line(row) for row in rows) for rows in sections)


def full_rows(db, table, columns):
    fields = []
    for column in columns.split(','):
        if column in INTEGERS:
            fields.append('CAST(IFNULL(%s, %d) AS INTEGER)' % (column, INTEGERS[column]))
        elif column in DECIMALS:
            fields.append('IFNULL(%s, 0)' % column)
        else:
            fields.append(column)
    return db.execute('SELECT %s FROM %s ORDER BY 1, 2' % (', '.join(fields), table)).fetchall()


def save_row(db, table, columns, values, remaps):
    """Stores an uploaded catalog row under its id, or under a new server id when the device made
    it (negative id), adding (new id, old id) to remaps. Returns the id."""
    columns = columns.split(',')
    row_id = int(values[0])
    if row_id < 0:
        new_id = db.execute('SELECT IFNULL(MAX(id), 0) + 1 FROM %s' % table).fetchone()[0]
        remaps.append((new_id, row_id))
        row_id = new_id
    db.execute('INSERT OR IGNORE INTO %s (id) VALUES (?)' % table, (row_id,))
    db.execute('UPDATE %s SET %s, synced = 1 WHERE id = ?' % (table, ', '.join(c + ' = ?' for c in columns[1:])),
               list(values[1:]) + [row_id])
    if table in EDITABLE:
        db.execute('UPDATE %s SET editable = IFNULL(editable, 1) WHERE id = ?' % table, (row_id,))
    return row_id


def mapped(remaps, value):
    """A reference to a row the device made, as the server id the row just got."""
    return dict((old, new) for new, old in remaps).get(int(value), value) if value is not None else None


def sync_catalogs(db, body):
    remaps = {}
    for (table, columns), rows in zip(CATALOGS_IN, read_sections(body)):
        remaps[table] = []
        if table == 'gestiuni_operator':
            # the device sends all links of the operators it sends, so they replace the held ones
            links = [(mapped(remaps['operatori'], o), mapped(remaps['gestiuni'], g)) for o, g in rows]
            for operator in set(o for o, g in links):
                db.execute('DELETE FROM gestiuni_operator WHERE id_operator = ?', (operator,))
            db.executemany('INSERT OR IGNORE INTO gestiuni_operator (id_operator, id_gestiune) VALUES (?, ?)', links)
            continue
        for row in rows:
            if table == 'produse':
                row[1] = mapped(remaps['departamente'], row[1])
                row[2] = mapped(remaps['unitati_masura'], row[2])
            save_row(db, table, columns, row, remaps[table])
    # Section 0 (comercianti) stays empty: the app has no statement for its rows.
    sections = [[]] + [remaps[table] for table in ('operatori', 'gestiuni', 'posuri', 'departamente', 'unitati_masura', 'produse')]
    sections += [full_rows(db, table, columns) for table, columns in CATALOGS_OUT]
    return write_sections(sections)


def sync_clients(db, body):
    clients, delegates = read_sections(body)
    client_remaps, delegate_remaps = [], []
    for row in clients:
        save_row(db, 'clienti', CLIENTS_IN, row, client_remaps)
    for row in delegates:
        row[1] = mapped(client_remaps, row[1])
        save_row(db, 'delegati', DELEGATES_IN, row, delegate_remaps)
    sections = [client_remaps, delegate_remaps] + [full_rows(db, table, columns) for table, columns in CLIENTS_OUT]
    return write_sections(sections)


def move_stock(db, line_id, sign):
    """Adds a line's quantity back to (sign 1) or takes it from (sign -1) the stock of its product
    in its document's administration; service products and lines of orders keep no stock."""
    row = db.execute('SELECT p.id_produs, COALESCE(b.id_gestiune, f.id_gestiune, a.id_gestiune), p.cantitate '
                     'FROM bonuri_produse p JOIN produse pr ON pr.id = p.id_produs '
                     'LEFT JOIN bonuri b ON b.id = p.id_bon LEFT JOIN facturi f ON f.id = p.id_factura '
                     'LEFT JOIN avize a ON a.id = p.id_aviz WHERE p.id = ? AND IFNULL(pr.service, 0) = 0', (line_id,)).fetchone()
    if row is None or row[1] is None:
        return
    db.execute('INSERT OR IGNORE INTO stocuri (id_produs, id_gestiune, cantitate, synced) VALUES (?, ?, 0, 1)', row[:2])
    db.execute('UPDATE stocuri SET cantitate = cantitate + ? WHERE id_produs = ? AND id_gestiune = ?',
               (sign * row[2], row[0], row[1]))


def sync_documents(db, email, uid, body, noid):
    sections = read_sections(body)
    if noid:
        for row in sections[0]:
            save_row(db, 'clienti', CLIENTS_IN, row, [])
        for row in sections[1]:
            save_row(db, 'produse', PRODUCTS_IN, row, [])
        sections = sections[2:]
    documents = [(table, dict(zip(columns.split(','), row))) for (table, columns), rows in zip(DOCUMENTS_IN, sections) for row in rows]
    payments, collections, lines = [[dict(zip(columns.split(','), row)) for row in rows]
                                    for columns, rows in zip((PAYMENTS_IN, COLLECTIONS_IN, LINES_IN), sections[5:])]

    if not noid:
        # Clients and products this server does not hold are asked for first (the app then sends
        # them with the documents again, as a noid call).
        clients = sorted(set(d['id_client'] for t, d in documents if d['id_client'] is not None
                             and not db.execute('SELECT 1 FROM clienti WHERE id = ?', (d['id_client'],)).fetchone()))
        products = sorted(set(line['id_produs'] for line in lines
                              if not db.execute('SELECT 1 FROM produse WHERE id = ?', (line['id_produs'],)).fetchone()))
        if clients or products:
            return 'NOID\n%s\nEOF\n%s\n' % (','.join(clients), ','.join(products))

    ids = {}  # (table, device id) -> server id, for the documents of this call

    def server_id(table, local_id):
        if local_id is None:
            return None
        if (table, local_id) in ids:
            return ids[(table, local_id)]
        row = db.execute('SELECT id FROM srv.documente WHERE email = ? AND uid = ? AND tabel = ? AND id_local = ?',
                         (email, uid, table, local_id)).fetchone()
        return row[0] if row else None

    # A document sent again (edited on the device) replaces the one held, with its lines,
    # payments and collections; the stock its old lines took goes back first.
    for table, document in documents:
        held = db.execute('SELECT id FROM %s WHERE guid = ?' % table, (document['guid'],)).fetchone()
        if held is None:
            continue
        if table in LINE_PARENTS:
            for (line_id,) in db.execute('SELECT id FROM bonuri_produse WHERE %s = ?' % LINE_PARENTS[table], held).fetchall():
                move_stock(db, line_id, 1)
                db.execute('DELETE FROM bonuri_produse WHERE id = ?', (line_id,))
        if table == 'bonuri':
            db.execute('DELETE FROM bonuri_plati WHERE id_bon = ?', held)
        if table == 'facturi':
            db.execute('DELETE FROM facturi_incasari WHERE id_factura = ?', held)

    for table, document in documents:
        local_id = document.pop('id')
        if 'id_factura' in document:
            document['id_factura'] = server_id('facturi', document['id_factura'])
        columns = list(document)
        held = db.execute('SELECT id FROM %s WHERE guid = ?' % table, (document['guid'],)).fetchone()
        if held:
            db.execute('UPDATE %s SET %s, synced = 1, sync_time = CURRENT_TIMESTAMP WHERE id = ?'
                       % (table, ', '.join(c + ' = ?' for c in columns)), list(document.values()) + [held[0]])
            ids[(table, local_id)] = held[0]
        else:
            ids[(table, local_id)] = db.execute('INSERT INTO %s (%s, synced, sync_time) VALUES (%s, 1, CURRENT_TIMESTAMP)'
                                                % (table, ', '.join(columns), ', '.join('?' * len(columns))),
                                                list(document.values())).lastrowid
        db.execute('INSERT OR REPLACE INTO srv.documente (email, uid, tabel, id_local, id) VALUES (?, ?, ?, ?, ?)',
                   (email, uid, table, local_id, ids[(table, local_id)]))

    for payment in payments:
        db.execute('INSERT INTO bonuri_plati (id_bon, id_metoda_plata, suma) VALUES (?, ?, ?)',
                   (server_id('bonuri', payment['id_bon']), payment['id_metoda_plata'], payment['suma']))
    for collection in collections:
        paid_by = db.execute('SELECT id FROM %s WHERE guid = ?' % ('chitante' if collection['tip_doc_inc'] == '1' else 'bonuri'),
                             (collection['guid_doc_inc'],)).fetchone()
        db.execute('INSERT OR REPLACE INTO facturi_incasari (id_factura, tip_doc_inc, id_doc_inc, suma) VALUES (?, ?, ?, ?)',
                   (server_id('facturi', collection['id_factura']), collection['tip_doc_inc'], paid_by and paid_by[0], collection['suma']))
    for line in lines:
        del line['id']
        for column, table in REFERENCES.items():
            line[column] = server_id(table, line[column])
        line_id = db.execute('INSERT INTO bonuri_produse (%s) VALUES (%s)' % (', '.join(line), ', '.join('?' * len(line))),
                             list(line.values())).lastrowid
        move_stock(db, line_id, -1)

    stocks = db.execute('SELECT id_produs, id_gestiune, cantitate FROM stocuri ORDER BY 1, 2').fetchall()
    return 'OK\n' + (''.join('%d,%d,%s,1\n' % (p, g, round(q, 3)) for p, g, q in stocks) or '\n')


def register(form):
    value = lambda name: form.get(name, [''])[0] or None
    email = value('email')
    accounts = accounts_db()
    try:
        if email is None or accounts.execute('SELECT 1 FROM conturi WHERE email = ?', (email,)).fetchone():
            return 'An account with this e-mail already exists'
        if os.path.exists(account_path(email)):
            os.remove(account_path(email))
        db = sqlite3.connect(account_path(email))
        with open(SCHEMA, encoding='utf-8') as schema:
            db.executescript(schema.read())
        db.execute('INSERT INTO comercianti (id, nume, cod_fiscal, reg_com, adresa, judet, cont, banca, cap_soc, alte1, alte2, alte3, '
                   'telefon, synced, editable) VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, 1)',
                   [value(n) for n in ('comerciant', 'cod_fiscal', 'reg_com', 'adresa', 'judet', 'cont', 'banca', 'cap_soc',
                                       'alte1', 'alte2', 'alte3', 'telefon')])
        db.execute('INSERT INTO operatori (id, nume, parola, cnp, ci, auto, obs1, obs2, obs3, obs4, obs5, permissions, active, synced, '
                   'editable) VALUES (1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1, 1, 1)',
                   [value('operator'), hashlib.md5((value('pin') or '').encode('ascii')).hexdigest()]
                   + [value(n) for n in ('cnp', 'ci', 'auto', 'op_obs1', 'op_obs2', 'op_obs3', 'op_obs4', 'op_obs5')])
        db.execute("INSERT INTO gestiuni (id, nume, descriere, active, negative_sale, synced) VALUES (1, 'Gestiune 1', '', 1, 1, 1)")
        db.execute("INSERT INTO posuri (id, nume, descriere, cod, adresa_ip, active, negative_sale, synced) "
                   "VALUES (1, 'POS 1', '', '1', '', 1, 1, 1)")
        db.execute('INSERT INTO gestiuni_operator (id_operator, id_gestiune) VALUES (1, 1)')
        db.commit()
        db.close()
        accounts.execute('INSERT INTO conturi (email, parola, obs, obs2, obs3) VALUES (?, ?, ?, ?, ?)',
                         (email, password_hash(value('parola') or ''), value('obs'), value('obs2'), value('obs3')))
        accounts.commit()
        return '"ok"'
    finally:
        accounts.close()


def login(body):
    # The app sends the values as they are, not URL-encoded: split at '&', then at the first '='.
    fields = dict(field.split('=', 1) for field in body.split('&') if '=' in field)
    accounts = accounts_db()
    try:
        account = accounts.execute('SELECT parola FROM conturi WHERE email = ?', (fields.get('email'),)).fetchone()
    finally:
        accounts.close()
    if account is None or account[0] != password_hash(fields.get('parola', '')):
        return None
    token = secrets.token_hex(16)
    sessions[token] = (fields['email'], fields.get('uid'))
    return token


class Handler(http.server.BaseHTTPRequestHandler):

    def do_GET(self):
        self.call()

    def do_POST(self):
        self.call()

    def call(self):
        url = urllib.parse.urlsplit(self.path)
        name = url.path.strip('/')
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        if name == 'login':
            token = login(body)
            if token is None:
                return self.answer(200, 'Wrong e-mail or password')
            return self.answer(200, '"1"', [('Set-Cookie', 'SID=%s; Path=/' % token)])
        if name == 'register':
            return self.answer(200, register(urllib.parse.parse_qs(body, keep_blank_values=True)))
        cookie = http.cookies.SimpleCookie(self.headers.get('Cookie', ''))
        session = sessions.get(cookie['SID'].value) if 'SID' in cookie else None
        if session is None:
            return self.answer(403, 'Not logged in')
        email, uid = session
        if name == 'getDB':
            with open(account_path(email), 'rb') as f:
                return self.answer(200, f.read(), content_type='application/octet-stream')
        db = open_account(email)
        try:
            if name == 'getDBCatalogs':
                answer = sync_catalogs(db, body)
            elif name == 'putDBClients':
                answer = sync_clients(db, body)
            elif name == 'putDBDocuments':
                answer = sync_documents(db, email, uid, body, 'noid' in urllib.parse.parse_qs(url.query, keep_blank_values=True))
            else:
                return self.answer(404, 'Unknown call')
            db.commit()
        except Exception as e:
            db.rollback()
            return self.answer(500, 'Error: %s' % e)
        finally:
            db.close()
        self.answer(200, answer)

    def answer(self, code, body, headers=(), content_type='text/plain; charset=utf-8'):
        data = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        for header in headers:
            self.send_header(*header)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    data_folder = sys.argv[2]
    os.makedirs(data_folder, exist_ok=True)
    server = http.server.HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
