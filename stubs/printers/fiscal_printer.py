#!/usr/bin/env python3
"""Stands in for a Datecs DP-25 fiscal printer on TCP, as the app's Fmp10 driver speaks to it
(printer type 1, connection TCP).

Frames are Datecs-style: a request is 01 LEN SEQ CMD DATA 05 C1 C2 C3 C4 03 and a reply
01 LEN SEQ CMD DATA 04 S0..S5 05 C1 C2 C3 C4 03, where LEN is 0x20 plus the byte count from
LEN to 05 and C1..C4 are the four nibbles (+0x30) of the 16-bit sum from LEN to 05. A frame with
a bad length or sum is answered with NAK (15); a frame that repeats the previous sequence number
gets the previous reply again, without running twice. The printer keeps its receipt and day:
receipts (open, items, payments, close, cancel), non-fiscal receipts, X and Z reports, fiscal
memory reports by date (short and detailed, over the Z reports it keeps), cash in and out, clock,
serial and VAT queries and the status bytes, counting receipts, documents and Z reports and the
day's totals from what it was sent. What it prints goes to a journal.

Usage: fiscal_printer.py PORT [JOURNAL]
  PORT     TCP port on 127.0.0.1, 0 for any free one; the bound port is printed on stdout when ready.
  JOURNAL  file the printed paper is appended to; stdout without it.
"""

import datetime
import re
import socketserver
import sys
import threading
from decimal import Decimal, ROUND_HALF_UP

STX, ETX, SEP, ETB, NAK = 0x01, 0x03, 0x04, 0x05, 0x15
WIDTH = 42
CENT = Decimal('0.01')
PAY_NAMES = {'P': 'CASH', 'N': 'CREDIT', 'C': 'CHEQUE', 'D': 'CARD',
             'I': 'PAYMENT I', 'J': 'PAYMENT J', 'K': 'PAYMENT K', 'L': 'PAYMENT L'}

# Status bits: S0 syntax, invalid command, general error; S1 command not permitted; S2 receipts open.
SYNTAX, INVALID, NOT_PERMITTED = 'syntax', 'invalid', 'not permitted'


class CommandError(Exception):
    pass


def money(value):
    return Decimal(value).quantize(CENT, rounding=ROUND_HALF_UP)


def cents(value):
    return str(int(money(value) * 100))


def number(text):
    if not re.fullmatch(r'[+-]?\d+(\.\d+)?', text):
        raise CommandError(SYNTAX)
    return Decimal(text)


class Printer:
    """The printer's memory: settings, counters, the open receipt and the day's totals."""

    def __init__(self, journal):
        self.journal = journal
        self.lock = threading.Lock()
        self.serial = 'DT123456'
        self.fm_number = '02123456'
        self.decimals = '0,2,RON,1111'
        self.vat = {'A': Decimal('19.00'), 'B': Decimal('9.00'), 'C': Decimal('5.00'), 'D': Decimal('0.00')}
        self.clock_offset = datetime.timedelta()
        self.documents = 0      # every document printed
        self.last_z = 0         # number of the last Z report
        self.z_reports = []     # the fiscal memory: number, date and totals of each Z report
        self.receipt = None     # the open receipt, fiscal or not
        self.new_day()

    def new_day(self):
        self.receipts_today = 0
        self.sales = {code: Decimal('0.00') for code in self.vat}
        self.payments = {code: Decimal('0.00') for code in PAY_NAMES}
        self.cash = Decimal('0.00')
        self.cash_in = Decimal('0.00')
        self.cash_out = Decimal('0.00')

    def now(self):
        return datetime.datetime.now() + self.clock_offset

    def status(self, error):
        s = [0x80, 0x80, 0x80, 0x80, 0x86, 0x98]
        if error == SYNTAX:
            s[0] |= 0x21
        elif error == INVALID:
            s[0] |= 0x22
        elif error == NOT_PERMITTED:
            s[0] |= 0x20
            s[1] |= 0x02
        if self.receipt is not None:
            s[2] |= 0x08 if self.receipt['fiscal'] else 0x20
        return bytes(s)

    def run(self, cmd, data):
        """Runs one command; returns (reply data, status bytes)."""
        with self.lock:
            handler = COMMANDS.get(cmd)
            try:
                if handler is None:
                    raise CommandError(INVALID)
                reply = handler(self, data)
                error = None
            except CommandError as e:
                reply, error = '', e.args[0]
            return reply, self.status(error)

    # --- paper

    def write(self, lines):
        self.journal.write('\n'.join(lines) + '\n')
        self.journal.flush()

    def row(self, left, right):
        return left + ' ' * max(1, WIDTH - len(left) - len(right)) + right

    def header(self, title):
        return ['=' * WIDTH, title.center(WIDTH), self.now().strftime('%d-%m-%Y %H:%M:%S').center(WIDTH)]

    def footer(self):
        return ['%s  %s' % (self.serial, self.fm_number), '=' * WIDTH, '']

    # --- receipts

    def require(self, condition):
        if not condition:
            raise CommandError(NOT_PERMITTED)

    def open_fiscal(self, data):
        self.require(self.receipt is None)
        if len(data.split(',')) < 3:
            raise CommandError(SYNTAX)
        self.documents += 1
        self.receipts_today += 1
        self.receipt = {'fiscal': True, 'lines': self.header('BON FISCAL'), 'items': 0,
                        'groups': {}, 'total': Decimal('0.00'), 'paid': Decimal('0.00'), 'pays': []}
        return '%d,%d' % (self.documents, self.receipts_today)

    def fiscal_text(self, data):
        self.require(self.receipt is not None and self.receipt['fiscal'])
        self.receipt['lines'].append(data[:WIDTH])
        return ''

    def sale(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and not r['pays'])
        if '\t' not in data:
            raise CommandError(SYNTAX)
        names, item = data.split('\t', 1)
        m = re.fullmatch(r'([A-H])([+-]?[\d.]+)(?:\*([\d.]+))?(?:,([+-]?[\d.]+)|;([+-]?[\d.]+))?', item)
        if m is None or m.group(1) not in self.vat:
            raise CommandError(SYNTAX)
        code = m.group(1)
        price = number(m.group(2))
        qty = number(m.group(3)) if m.group(3) else Decimal('1')
        value = money(price * qty)
        lines = names.split('\n') + ['  %s x %s' % (qty.quantize(Decimal('0.001')), money(price))]
        lines[-1] = self.row(lines[-1], '%s %s' % (value, code))
        if m.group(4):
            percent = number(m.group(4))
            if abs(percent) > 100:
                raise CommandError(SYNTAX)
            change = money(value * percent / 100)
            lines.append(self.row('  %s %s%%' % ('SURCHARGE' if change > 0 else 'DISCOUNT', percent), str(change)))
            value += change
        elif m.group(5):
            change = money(number(m.group(5)))
            lines.append(self.row('  %s' % ('SURCHARGE' if change > 0 else 'DISCOUNT'), str(change)))
            value += change
        group = r['groups'].get(code, Decimal('0.00')) + value
        self.require(group >= 0)
        r['groups'][code] = group
        r['total'] += value
        r['items'] += 1
        r['lines'].extend(lines)
        return ''

    def payment(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and r['items'] > 0 and r['paid'] < r['total'])
        m = re.fullmatch(r'[^\t]*\t([PNCDIJKL])?([+-]?[\d.]+)?', data)
        if m is None:
            raise CommandError(SYNTAX)
        mode = m.group(1) or 'P'
        amount = money(number(m.group(2))) if m.group(2) else r['total'] - r['paid']
        if amount <= 0:
            raise CommandError(SYNTAX)
        # only cash gives change
        self.require(mode == 'P' or r['paid'] + amount <= r['total'])
        if not r['pays']:
            r['lines'].append(self.row('TOTAL', str(r['total'])))
        r['pays'].append((mode, amount))
        r['paid'] += amount
        rest = r['total'] - r['paid']
        if rest > 0:
            return 'D+' + cents(rest)
        return 'R+' + cents(-rest)

    def close_fiscal(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and r['items'] > 0 and r['paid'] >= r['total'])
        lines = r['lines']
        for mode, amount in r['pays']:
            lines.append(self.row(PAY_NAMES[mode], str(amount)))
            self.payments[mode] += amount
        change = r['paid'] - r['total']
        if change > 0:
            lines.append(self.row('CHANGE', str(change)))
            self.payments['P'] -= change
        self.cash += sum((a for m, a in r['pays'] if m == 'P'), Decimal('0.00')) - change
        for code, value in sorted(r['groups'].items()):
            rate = self.vat[code]
            lines.append(self.row('VAT %s %s%%' % (code, rate), str(money(value * rate / (100 + rate)))))
            self.sales[code] += value
        lines.append('BON FISCAL NR. %d  DOC %d  Z %d' % (self.receipts_today, self.documents, self.last_z + 1))
        self.write(lines + self.footer())
        self.receipt = None
        return '%d,%d' % (self.documents, self.receipts_today)

    def cancel_fiscal(self, data):
        r = self.receipt
        self.require(r is not None and r['fiscal'] and not r['pays'])
        self.write(r['lines'] + ['*** ANULAT ***'.center(WIDTH)] + self.footer())
        self.receipt = None
        return ''

    def transaction(self, data):
        r = self.receipt
        if r is None or not r['fiscal']:
            return '0,0,0,0'
        return '1,%d,%s,%s' % (r['items'], cents(r['total']), cents(r['paid']))

    def open_non_fiscal(self, data):
        self.require(self.receipt is None)
        self.documents += 1
        self.receipt = {'fiscal': False, 'lines': self.header('BON NEFISCAL')}
        return str(self.documents)

    def non_fiscal_text(self, data):
        self.require(self.receipt is not None and not self.receipt['fiscal'])
        self.receipt['lines'].append(data[:WIDTH])
        return ''

    def close_non_fiscal(self, data):
        self.require(self.receipt is not None and not self.receipt['fiscal'])
        self.write(self.receipt['lines'] + ['DOC %d' % self.documents] + self.footer())
        self.receipt = None
        return str(self.documents)

    # --- day

    def daily_report(self, data):
        self.require(self.receipt is None)
        kind = data[:1]
        if kind not in ('0', '2'):
            raise CommandError(SYNTAX)
        self.documents += 1
        closure = self.last_z + 1
        total = sum(self.sales.values(), Decimal('0.00'))
        lines = self.header('RAPORT Z' if kind == '0' else 'RAPORT X')
        lines.append('Z NR. %d  DOC %d' % (closure, self.documents))
        for code, value in sorted(self.sales.items()):
            lines.append(self.row('TOTAL %s %s%%' % (code, self.vat[code]), str(value)))
        lines.append(self.row('TOTAL', str(total)))
        for mode, value in self.payments.items():
            if value:
                lines.append(self.row(PAY_NAMES[mode], str(value)))
        lines.append(self.row('BONURI FISCALE', str(self.receipts_today)))
        lines.append(self.row('CASH IN DRAWER', str(self.cash)))
        self.write(lines + self.footer())
        reply = ','.join([str(closure), cents(total)] + [cents(self.sales[c]) for c in sorted(self.sales)])
        if kind == '0':
            self.z_reports.append({'number': closure, 'date': self.now().date(), 'sales': dict(self.sales),
                                   'receipts': self.receipts_today})
            self.last_z = closure
            self.new_day()
        return reply

    def fiscal_memory_report(self, data, detailed):
        """Prints the Z reports between two ddmmyy dates, each with its totals, and the period's totals."""
        self.require(self.receipt is None)
        fields = data.split(',')
        if len(fields) != 2:
            raise CommandError(SYNTAX)
        try:
            start, end = (datetime.datetime.strptime(f, '%d%m%y').date() for f in fields)
        except ValueError:
            raise CommandError(SYNTAX)
        if start > end:
            raise CommandError(SYNTAX)
        self.documents += 1
        lines = self.header('RAPORT MF DETALIAT' if detailed else 'RAPORT MF SUMAR')
        lines.append('%s - %s' % (start.strftime('%d-%m-%Y'), end.strftime('%d-%m-%Y')))
        totals = {}
        reports = [z for z in self.z_reports if start <= z['date'] <= end]
        for z in reports:
            lines.append(self.row('Z NR. %d  %s' % (z['number'], z['date'].strftime('%d-%m-%Y')),
                                  str(sum(z['sales'].values(), Decimal('0.00')))))
            for code, value in sorted(z['sales'].items()):
                if detailed:
                    lines.append(self.row('  TOTAL %s' % code, str(value)))
                totals[code] = totals.get(code, Decimal('0.00')) + value
            if detailed:
                lines.append(self.row('  BONURI FISCALE', str(z['receipts'])))
        for code, value in sorted(totals.items()):
            lines.append(self.row('TOTAL %s' % code, str(value)))
        lines.append(self.row('TOTAL', str(sum(totals.values(), Decimal('0.00')))))
        lines.append(self.row('RAPOARTE Z', str(len(reports))))
        self.write(lines + self.footer())
        return ''

    def short_fiscal_memory_report(self, data):
        return self.fiscal_memory_report(data, False)

    def detailed_fiscal_memory_report(self, data):
        return self.fiscal_memory_report(data, True)

    def cash_in_out(self, data):
        self.require(self.receipt is None)
        if data:
            amount = money(number(data))
            if amount > 0:
                self.cash_in += amount
            elif -amount > self.cash:
                return 'F,%s,%s,%s' % (cents(self.cash), cents(self.cash_in), cents(self.cash_out))
            else:
                self.cash_out -= amount
            self.cash += amount
            self.documents += 1
            self.write(self.header('DEPUNERE' if amount > 0 else 'RETRAGERE')
                       + [self.row('SUMA', str(abs(amount))), self.row('CASH IN DRAWER', str(self.cash))]
                       + self.footer())
        return 'P,%s,%s,%s' % (cents(self.cash), cents(self.cash_in), cents(self.cash_out))

    def daily_info(self, data):
        return ','.join([cents(self.payments[m]) for m in 'PNDCIJKL'] + [str(self.last_z + 1), str(self.documents)])

    def last_document(self, data):
        return str(self.documents)

    # --- settings and status

    def date_time(self, data):
        return self.now().strftime('%d-%m-%y %H:%M:%S')

    def set_date_time(self, data):
        try:
            wanted = datetime.datetime.strptime(data, '%d-%m-%y %H:%M:%S')
        except ValueError:
            raise CommandError(SYNTAX)
        self.clock_offset = wanted - datetime.datetime.now()
        return ''

    def diagnostic(self, data):
        return '1.00BG 01Jan20 1200,FFFF,00000000,6,%s,%s' % (self.serial, self.fm_number)

    def print_diagnostic(self, data):
        self.require(self.receipt is None)
        self.write(self.header('DIAGNOSTIC') + [self.diagnostic(data)] + self.footer())
        return ''

    def multiplier_decimals(self, data):
        if data:
            fields = data.split(',')
            if len(fields) != 8:
                raise CommandError(SYNTAX)
            rates = [number(f) for f in fields[4:]]
            self.require(self.receipt is None)
            self.decimals = ','.join(fields[:4])
            self.vat = dict(zip('ABCD', (money(r) for r in rates)))
            return ''
        return ','.join([self.decimals] + [str(self.vat[c]) for c in 'ABCD'])

    def vat_rates(self, data):
        return ','.join(str(self.vat[c]) for c in 'ABCD')

    def get_status(self, data):
        return ''

    def paper_feed(self, data):
        self.write([''] * (int(data) if data.isdigit() else 1))
        return ''


COMMANDS = {
    0x26: Printer.open_non_fiscal, 0x27: Printer.close_non_fiscal, 0x2A: Printer.non_fiscal_text,
    0x2C: Printer.paper_feed, 0x30: Printer.open_fiscal, 0x31: Printer.sale, 0x35: Printer.payment,
    0x36: Printer.fiscal_text, 0x38: Printer.close_fiscal, 0x3C: Printer.cancel_fiscal,
    0x3D: Printer.set_date_time, 0x3E: Printer.date_time, 0x45: Printer.daily_report,
    0x46: Printer.cash_in_out, 0x47: Printer.print_diagnostic, 0x4A: Printer.get_status,
    0x4C: Printer.transaction, 0x4F: Printer.short_fiscal_memory_report, 0x53: Printer.multiplier_decimals,
    0x5A: Printer.diagnostic, 0x5E: Printer.detailed_fiscal_memory_report,
    0x61: Printer.vat_rates, 0x6E: Printer.daily_info, 0x71: Printer.last_document,
}


def checksum(body):
    total = sum(body) & 0xFFFF
    return bytes(((total >> shift) & 0x0F) + 0x30 for shift in (12, 8, 4, 0))


def reply_frame(seq, cmd, data, status):
    body = bytes([0x20 + len(data) + 11, seq, cmd]) + data + bytes([SEP]) + status + bytes([ETB])
    return bytes([STX]) + body + checksum(body) + bytes([ETX])


class Connection(socketserver.BaseRequestHandler):

    def handle(self):
        printer = self.server.printer
        last_seq, last_reply = None, None
        buffer = b''
        while True:
            chunk = self.request.recv(1024)
            if not chunk:
                return
            buffer += chunk
            while True:
                start = buffer.find(bytes([STX]))
                if start < 0:
                    buffer = b''
                    break
                end = buffer.find(bytes([ETX]), start)
                if end < 0:
                    buffer = buffer[start:]
                    break
                frame, buffer = buffer[start:end + 1], buffer[end + 1:]
                if (len(frame) < 10 or frame[-6] != ETB or frame[1] != len(frame) - 10 + 0x24
                        or checksum(frame[1:-5]) != frame[-5:-1] or not 0x20 <= frame[2] <= 0x7F):
                    self.request.sendall(bytes([NAK]))
                    continue
                seq, cmd = frame[2], frame[3]
                if seq == last_seq and last_reply is not None and last_reply[3] == cmd:
                    # the host repeats a frame whose reply it lost
                    self.request.sendall(last_reply)
                    continue
                data, status = printer.run(cmd, frame[4:-6].decode('latin-1'))
                last_seq, last_reply = seq, reply_frame(seq, cmd, data.encode('latin-1', 'replace'), status)
                self.request.sendall(last_reply)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit(__doc__)
    journal = open(sys.argv[2], 'a', encoding='utf-8') if len(sys.argv) == 3 else sys.stdout
    server = Server(('127.0.0.1', int(sys.argv[1])), Connection)
    server.printer = Printer(journal)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
